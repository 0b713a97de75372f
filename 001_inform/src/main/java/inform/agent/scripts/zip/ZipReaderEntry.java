/*
 * Read-only view of one entry of an open ZipFile, handed out by ZipReader.nextEntry. It reuses the
 * ZipWriterEntry properties but sets _canModified to false, so setting a comment raises an
 * InformException. Its own members copy the entry's bytes from the shared ZipFile into a
 * BinaryObject, a file or a BlobField.
 */
package inform.agent.scripts.zip;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobField;
import inform.common.SmartScriptableObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipReaderEntry extends ZipWriterEntry {
    private final ZipFile _zipFile;

    public ZipReaderEntry(ZipEntry entry, ZipFile zipFile) throws IOException {
        super(entry);
        _canModified = false;
        _zipFile = zipFile;
    }

    @Override
    public String getClassName() {
        return "ZipReaderEntry";
    }

    @PropertyTag
    public BinaryObject getasBinary() throws IOException, InformException {
        // Each read opens a new input stream on the entry, so the property can be read repeatedly,
        // as long as the ZipFile is still open.
        BufferedInputStream bis = new BufferedInputStream(_zipFile.getInputStream(_entry));
        BinaryObject binary = new BinaryObject();
        binary.loadFromStream(bis);
        return binary;
    }

    @FunctionTag
    public void saveToFile(String fileName) throws IOException, InformException {
        try {
            byte[] buf = new byte[1024];
            int n;
            // A missing entry is skipped silently rather than reported.
            if (_entry == null)
                return;
            File newFile = new File(Core.mountfs.resolvePath(fileName));
            File dir = newFile.getParentFile();
            if (dir != null)
                dir.mkdirs();
            if (!_entry.isDirectory()) {
                InputStream is = _zipFile.getInputStream(_entry);
                FileOutputStream fos = new FileOutputStream(newFile);
                try {
                    while ((n = is.read(buf, 0, 1024)) > -1)
                        fos.write(buf, 0, n);
                } finally {
                    fos.close();
                }
            } else
                newFile.mkdirs();
        } catch (Exception e) {
            throw new InformException("Ошибка экспорта данных из архива!");
        }
    }

    @FunctionTag
    public void saveToBlob(BlobField field) throws Exception, InformException {
        // The null check comes before the entry stream is opened, so nothing is read for an empty
        // field.
        if (field == null)
            throw new InformException("Попытка выгрузки данных в пустое поле!");
        BufferedInputStream bis = new BufferedInputStream(_zipFile.getInputStream(_entry));
        BinaryObject binary = new BinaryObject();
        binary.loadFromStream(bis);
        field.assign(binary);
    }
}
