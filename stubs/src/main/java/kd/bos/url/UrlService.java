// Stand-in for the host platform: UrlService, written from its callers.
package kd.bos.url;

/** Urls of the (local) server. */
public class UrlService {
    private static final String ROOT = System.getProperty("kd.url.root", "http://localhost:8080/ierp");

    public static String getDomainContextUrl() {
        return ROOT;
    }

    public static String getAttachmentFullUrl(String path) {
        return path == null || path.startsWith("http") ? path : ROOT + (path.startsWith("/") ? "" : "/") + path;
    }
}
