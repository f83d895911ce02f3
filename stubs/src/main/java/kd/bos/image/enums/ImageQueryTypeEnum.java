// Stand-in for the host platform: ImageQueryTypeEnum, written from its callers.
package kd.bos.image.enums;

public class ImageQueryTypeEnum {
}
