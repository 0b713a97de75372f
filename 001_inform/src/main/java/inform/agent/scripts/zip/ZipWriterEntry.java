/*
 * Script wrapper around a java.util.zip.ZipEntry that exposes its name, comment, sizes, CRC, time
 * and directory flag as properties. _canModified starts true here. ZipWriter clears it once the
 * entry header is written, and ZipReaderEntry clears it at construction; after that the comment is
 * read-only.
 */
package inform.agent.scripts.zip;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import java.util.zip.ZipEntry;

public class ZipWriterEntry extends SmartScriptableObject {
    protected ZipEntry _entry;
    protected boolean _canModified;

    public ZipWriterEntry(ZipEntry entry) {
        _entry = entry;
        _canModified = true;
    }

    @Override
    public String getClassName() {
        return "ZipWriterEntry";
    }

    @PropertyTag
    public String getcomment() {
        return _entry.getComment();
    }

    public void setcomment(String comment) throws InformException {
        if (!_canModified)
            throw new InformException("Попытка изменения комментария после начала добавления файлов в архив!");
        _entry.setComment(comment);
    }

    @PropertyTag
    public String getname() {
        return _entry.getName();
    }

    /**
     * Size, compressed size and CRC read as -1 while the ZipEntry does not know them.
     */
    @PropertyTag
    public long getcompressedSize() {
        return _entry.getCompressedSize();
    }

    @PropertyTag
    public long getcrc() {
        return _entry.getCrc();
    }

    @PropertyTag
    public long getsize() {
        return _entry.getSize();
    }

    @PropertyTag
    public double getmodificationTime() {
        return DateTime.fromUnixTime(_entry.getTime());
    }

    @PropertyTag
    public boolean getisDirectory() {
        return _entry.isDirectory();
    }

    /**
     * Gives ZipWriter the raw ZipEntry for putNextEntry.
     */
    public ZipEntry getEntry() {
        return _entry;
    }
}
