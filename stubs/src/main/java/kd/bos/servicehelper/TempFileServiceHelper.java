// Stand-in for the host platform's API: the temporary file store that downloads are served from.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * A stream is saved as a real temporary file, kept under the url it is downloaded by.
 * Stand-in extra: getFile(url).
 */
public class TempFileServiceHelper {
    private static final Map<String, Path> FILES = new HashMap<>();

    public static synchronized String saveAsUrl(String fileId, String fileName, InputStream in) {
        try {
            Path file = Files.createTempFile("tmp" + fileId + "-", "-" + fileName);
            file.toFile().deleteOnExit();
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            String url = "tempfile/" + fileId + "/" + fileName;
            FILES.put(url, file);
            return url;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Stand-in extra: the file kept for a url, or null. */
    public static synchronized Path getFile(String url) {
        return FILES.get(url);
    }
}
