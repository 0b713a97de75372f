package inform.agent.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Жёсткие ссылки на файлы (дедупликация блоб-файлов, см. BFS.useHardLink).
 */
public class FileHardLink {

    /**
     * Создать жёсткую ссылку link на существующий файл existing.
     * <p>
     * Both paths must lie on one file system; an existing link path is an error.
     */
    public static void createHardLink(String link, String existing) throws IOException {
        // Files.createLink takes the new link path first and the existing file second; keep that
        // order.
        Files.createLink(Paths.get(link), Paths.get(existing));
    }
}
