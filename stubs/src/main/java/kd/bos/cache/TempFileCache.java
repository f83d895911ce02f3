// Stand-in for the host platform: TempFileCache, written from its callers.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Temporary files kept in memory under a download url. */
public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * The timeout is ignored here and files stay in memory for the life of the process, unlike the
     * platform, where they expire.
     */
    public String saveAsUrl(String filename, byte[] bytes, int timeoutSeconds) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + filename;
        files.put(url, bytes);
        return url;
    }

    public String saveAsUrl(String filename, InputStream in, int timeoutSeconds) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0;) {
                out.write(buf, 0, r);
            }
            return saveAsUrl(filename, out.toByteArray(), timeoutSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] get(String url) {
        return files.get(url);
    }
}
