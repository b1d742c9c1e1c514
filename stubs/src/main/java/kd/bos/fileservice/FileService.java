/*
 * Stand-in for the Kingdee Cosmic platform: files kept in one folder (system property kd.bos.filestore, default
 * <java.io.tmpdir>/kd-filestore); a url is the file's path in that folder.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class FileService {

    private static Path folder() {
        return Paths.get(System.getProperty("kd.bos.filestore", System.getProperty("java.io.tmpdir") + "/kd-filestore"));
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(folder().resolve(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Stores the content under the kind's folder and returns its url (kind/&lt;id&gt;/fileName).
     */
    public String upload(String kind, String fileName, InputStream in) {
        String url = kind + "/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
        try {
            Path file = folder().resolve(url);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /**
     * The file a url names, for those who read what the platform wrote.
     */
    public Path getPath(String url) {
        return folder().resolve(url);
    }
}
