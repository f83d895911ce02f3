// Stand-in for the host platform: ImageServiceHelper, written from its callers.
package kd.bos.servicehelper.image;

public class ImageServiceHelper {
}
