// Stand-in for the host platform: ImageServiceHelper, written from its callers.
package kd.bos.servicehelper.image;

import kd.bos.standin.CallLog;

/** Images: not rebuilt; calls are recorded and answer empty. */
public class ImageServiceHelper {
    public static String viewPhoto(String imageNumber, String userId, String userName) {
        CallLog.record("ImageServiceHelper.viewPhoto", imageNumber, userId, userName);
        return "";
    }
}
