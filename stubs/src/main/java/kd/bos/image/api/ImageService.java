// Stand-in for the host platform: ImageService, written from its callers.
package kd.bos.image.api;

import java.util.List;
import java.util.Map;

import kd.bos.image.pojo.ImageInfo;

/** The image service (not rebuilt; ServiceFactory hands out a recording one that finds no images). */
public interface ImageService {
    Map<String, ImageInfo> getImageInfoInsideBatch(List<String> ids, String queryField);
}
