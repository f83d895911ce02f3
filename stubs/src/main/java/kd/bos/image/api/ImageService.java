// Stand-in for the host platform: ImageService, written from its callers.
package kd.bos.image.api;

public class ImageService {
}
