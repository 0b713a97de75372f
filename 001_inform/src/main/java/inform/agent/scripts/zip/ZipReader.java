/*
 * Exposes a zip archive, opened from a path resolved through Core.mountfs, to scripts. nextEntry
 * either steps a cursor kept in _entryIndex or looks an entry up by name. It wraps the result in a
 * ZipReaderEntry that reads from this same ZipFile and keeps it for the entry property, and reset
 * rewinds both. extractTo unpacks every entry into a folder, and close releases the ZipFile that
 * every wrapped entry reads from.
 */
package inform.agent.scripts.zip;

import inform.adt.InformException;
import inform.agent.Core;
import inform.common.SmartScriptableObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class ZipReader extends SmartScriptableObject {
    /**
     * Last entry returned by nextEntry; null before the first call, after reset, and after a step
     * or lookup that found nothing.
     */
    private ZipReaderEntry _entryExporter;
    private final ZipFile _zipFile;
    private int _entryIndex;

    public ZipReader(String fileName) throws IOException {
        _zipFile = new ZipFile(Core.mountfs.resolvePath(fileName));
        _entryExporter = null;
        _entryIndex = 0;
    }

    @Override
    public String getClassName() {
        return "ZipReader";
    }

    @PropertyTag
    public ZipReaderEntry getentry() {
        return _entryExporter;
    }

    @FunctionTag
    public void close() throws IOException {
        _zipFile.close();
    }

    @FunctionTag
    public static Object nextEntry(Context context, Scriptable thisObj, Object[] args, Function function) throws IOException {
        ZipReader reader = (ZipReader) thisObj;
        ZipEntry entry = null;
        // With no string argument a fresh enumeration is walked up to the cursor, because ZipFile
        // offers no indexed access. For _entryIndex 2, idx climbs 0, 1, 2 and three elements are
        // read, so entry is the third; the loop breaks at idx 2 and the cursor becomes 3. Once the
        // cursor reaches size() the loop is skipped, entry stays null and the cursor still
        // advances.
        if (args.length <= 0 || !(args[0] instanceof String)) {
            Enumeration entries = reader._zipFile.entries();
            int idx = -1;
            while (reader._entryIndex < reader._zipFile.size()) {
                if (entries.hasMoreElements()) {
                    idx++;
                    if (idx <= reader._entryIndex)
                        entry = (ZipEntry) entries.nextElement();
                }
                if (idx >= reader._entryIndex)
                    break;
            }
            reader._entryIndex++;
        } else
            entry = reader._zipFile.getEntry((String) args[0]);
        if (entry == null) {
            reader._entryExporter = null;
            return null;
        }
        reader._entryExporter = new ZipReaderEntry(entry, reader._zipFile);
        return reader._entryExporter;
    }

    @FunctionTag
    public void reset() {
        _entryIndex = 0;
        _entryExporter = null;
    }

    @FunctionTag
    public void extractTo(String destinationFolder) throws IOException, InformException {
        try {
            byte[] buf = new byte[1024];
            ZipEntry entry;
            int n;
            Enumeration entries = _zipFile.entries();
            while (entries.hasMoreElements()) {
                entry = (ZipEntry) entries.nextElement();
                File newFile = new File(Core.mountfs.resolvePath(destinationFolder), entry.getName());
                // Reject entries whose names point outside the destination folder
                String destPath = new File(Core.mountfs.resolvePath(destinationFolder)).getCanonicalPath();
                // The canonical form resolves .. segments, so a name such as ../x lands outside
                // destPath and is rejected. Appending the separator also stops a sibling folder
                // whose name shares the prefix from passing.
                if (!newFile.getCanonicalPath().startsWith(destPath + File.separator))
                    throw new IOException("Entry is outside the target folder: " + entry.getName());
                File dir = newFile.getParentFile();
                if (dir != null)
                    dir.mkdirs();
                if (!entry.isDirectory()) {
                    InputStream is = _zipFile.getInputStream(entry);
                    FileOutputStream fos = new FileOutputStream(newFile);
                    try {
                        while ((n = is.read(buf, 0, 1024)) > -1)
                            fos.write(buf, 0, n);
                    } finally {
                        fos.close();
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including the rejection above, reaches the script as this one generic
            // InformException without its cause.
            throw new InformException("Ошибка экспорта данных из архива!");
        }
    }
}
