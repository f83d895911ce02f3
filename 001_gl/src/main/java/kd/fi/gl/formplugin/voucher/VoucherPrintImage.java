/*
 * Supplies image numbers to a print template. For a non-main data source it looks up image info by
 * bill pk id and builds one row per returned entry, with only "imagenumber" set. Main-source rows
 * pass through unchanged. batchGetImageInfo keeps the results in a thread-cache map and fetches a
 * new batch only when that map is empty or lacks the first requested id.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.image.api.ImageService;
import kd.bos.image.enums.ImageQueryTypeEnum;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.service.ServiceFactory;

public class VoucherPrintImage extends AbstractPrintServicePlugin {
	@Override
    public void customPrintDataEntities(final CustomPrintDataEntitiesArgs e) {
		List<DynamicObject> objectList = new ArrayList<DynamicObject>();
		if (!e.isMainDs()) {//获取图片的非主数据包
		    DynamicObjectType dt = e.getDynamicObjectType();
			List<Object> ids = e.getPkIds();
			// With no pk ids, or a null image map, the method returns before setDataEntities, so
			// the rows stay as given.
			if(ids == null || ids.size() ==0) {
				return;
			}
			List<String> idsOrNumbers = new ArrayList<>(ids.size());
			for(Object obj : ids) {
			    idsOrNumbers.add(obj.toString());
			}
			Map<String, ImageInfo> imageInfoMap = batchGetImageInfo(idsOrNumbers);
			if(imageInfoMap == null) {
				return;
			}
            // The map iterated is the shared thread-cache map, so it can include images fetched
            // for earlier calls.
            for (Map.Entry<String, ImageInfo> entry : imageInfoMap.entrySet()) {
                DynamicObject dyn = new DynamicObject(dt);
                // 主数据包对象无法从非主数据包中取值,所以讲imagenumber添加至图片包中
                dyn.set("imagenumber", entry.getValue().getImageNo());
                objectList.add(dyn);
            }
        }else {
			List<DynamicObject> dyns = e.getDataEntities();
            for(DynamicObject dd:dyns) {
                objectList.add(dd);
            }
        }
        e.setDataEntities(objectList);
    }

    private static Map<String, ImageInfo> batchGetImageInfo(final List<String> ids) {
        Map<String, ImageInfo> imageInfos =
            (Map<String, ImageInfo>)ThreadCache.get("voucher_print_Image_cachekey");
        if (imageInfos == null || imageInfos.size() == 0) {
            ImageService service = (ImageService)ServiceFactory.getService(ImageService.class);
            imageInfos = service.getImageInfoInsideBatch(ids, ImageQueryTypeEnum.BillId.getField());
            ThreadCache.put("voucher_print_Image_cachekey", imageInfos);
        } else {
            // Only the first id is checked. For example, with bill 1 cached, ids [1,5] trigger no
            // fetch, while ids [5,1] fetch both and add them to the cache.
            if (!imageInfos.containsKey(ids.get(0))) {
                ImageService service = (ImageService)ServiceFactory.getService(ImageService.class);
                Map<String, ImageInfo> imageInfoMap = 
                        service.getImageInfoInsideBatch(ids, ImageQueryTypeEnum.BillId.getField());
                imageInfos.putAll(imageInfoMap);
            }
        }

        return imageInfos;
    }
	    
}
