/*
 * Builds a zip archive on a ZipOutputStream supplied by the caller. The archive comment and
 * compression may change only before the first nextEntry, which sets _isWriterFixed. nextEntry
 * only creates a pending ZipWriterEntry. putEntry writes its header lazily, on the first write,
 * the next nextEntry or close, so a script can still set the entry's comment in between. Each
 * write call appends to the current entry, so several writes concatenate.
 */
package inform.agent.scripts.zip;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobField;
import inform.common.SmartScriptableObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class ZipWriter extends SmartScriptableObject {
    private final ZipOutputStream _zipOutputStream;
    private ZipWriterEntry _entry;
    private boolean _isWriterFixed;
    private boolean _compressed;
    private String _comment;

    public ZipWriter(ZipOutputStream zipOutputStream) {
        _zipOutputStream = zipOutputStream;
        _isWriterFixed = false;
        _compressed = true;
        // The default is deflate at level 8. setcompressed switches between 8 and 0 without
        // changing the method, so level 0 still writes deflate data, only uncompressed.
        _zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
        _zipOutputStream.setLevel(8);
        _comment = "";
        _entry = null;
    }

    @Override
    public String getClassName() {
        return "ZipWriter";
    }

    @PropertyTag
    public String getcomment() {
        return _comment;
    }

    public void setcomment(String comment) throws InformException, UnsupportedEncodingException {
        if (_isWriterFixed)
            throw new InformException("Попытка изменения комментария после начала добавления файлов в архив!");
        _comment = comment;
        _zipOutputStream.setComment(comment);
    }

    @PropertyTag
    public boolean getcompressed() {
        return _compressed;
    }

    public void setcompressed(boolean compressed) throws InformException {
        if (_isWriterFixed)
            throw new InformException("Попытка изменения метода сжатия после начала добавления файлов в архив!");
        _compressed = compressed;
        if (_compressed)
            _zipOutputStream.setLevel(8);
        else
            _zipOutputStream.setLevel(0);
    }

    @FunctionTag
    public void close() throws IOException, ZipException {
        // A pending entry that never received data still gets its header written before the stream
        // closes.
        putEntry();
        _zipOutputStream.close();
    }

    @FunctionTag
    public Object nextEntry(String entryName) throws NullPointerException, IllegalArgumentException, IOException {
        _isWriterFixed = true;
        // Writing the previous pending header first keeps an entry that was created but never
        // written in the archive as an empty entry; putNextEntry also closes the previous entry.
        putEntry();
        _entry = new ZipWriterEntry(new ZipEntry(entryName));
        return _entry;
    }

    @FunctionTag
    public void writeFromFile(String fileName) throws IOException, InformException {
        if (_entry == null)
            throw new InformException("Не определен добавляемый элемент архива!");
        putEntry();
        FileInputStream fis = new FileInputStream(Core.mountfs.resolve(new File(fileName)).getPath());
        try {
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            _zipOutputStream.write(buffer);
        } finally {
            fis.close();
        }
    }

    @FunctionTag
    public void writeFromBinary(BinaryObject binary) throws IOException, InformException {
        if (_entry == null)
            throw new InformException("Не определен добавляемый элемент архива!");
        if (binary == null)
            throw new InformException("Попытка загрузки данных из пустого бинарного объекта!");
        putEntry();
        _zipOutputStream.write(binary.toByteArray());
    }

    @FunctionTag
    public void writeFromBlob(BlobField field) throws IOException, InformException {
        if (field == null)
            throw new InformException("Попытка загрузки данных из пустого поля!");
        // The check for a current entry happens inside writeFromBinary.
        writeFromBinary(field.getAsBinary());
    }

    private void putEntry() throws IOException {
        // _canModified also serves as a header-not-yet-written flag. Clearing it stops the header
        // from being written twice and blocks later comment changes on the entry. putNextEntry
        // rejects a duplicate entry name here, so that error surfaces at the first write, the next
        // nextEntry or close, not at nextEntry.
        if (_entry != null && _entry._canModified) {
            _zipOutputStream.putNextEntry(_entry.getEntry());
            _entry._canModified = false;
        }
    }
}
