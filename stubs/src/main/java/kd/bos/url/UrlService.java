// Stand-in for the host platform: UrlService, written from its callers.
package kd.bos.url;

public class UrlService {
}
