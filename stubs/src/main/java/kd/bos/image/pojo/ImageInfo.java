// Stand-in for the host platform: ImageInfo, written from its callers.
package kd.bos.image.pojo;

public class ImageInfo {
}
