// Stand-in for the host platform: ImageInfo, written from its callers.
package kd.bos.image.pojo;

/** A scanned image of a bill. */
public class ImageInfo {
    private String imageNo;

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }
}
