/*
 * Supplies a print template with image numbers for the document being printed. loadCustomData
 * takes the data source's primary key and looks up image records by bill id through ImageService.
 * It then adds one custom row per returned record, holding that record's image number in the
 * "imagenumber" field. Lookups share one map kept in ThreadCache, so later prints in the same
 * thread reuse it.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.image.api.ImageService;
import kd.bos.image.enums.ImageQueryTypeEnum;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.service.ServiceFactory;

@SuppressWarnings("unchecked")
public class VoucherPrintImageNew extends AbstractPrintPlugin {

	private static final Log log = LogFactory.getLog(VoucherPrintImageNew.class);

	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {
		super.loadCustomData(evt);
		Object id = evt.getDataSource().getPkId();
		// With no primary key there is nothing to look up, so no custom rows are added.
		if (id == null) {
			return;
		}
		List<String> idsOrNumbers = new ArrayList<>(1);
		idsOrNumbers.add(id.toString());
		Map<String, ImageInfo> imageInfoMap = batchGetImageInfo(idsOrNumbers);
		if (imageInfoMap == null) {
			return;
		}
		List<DataRowSet> customDataRows = evt.getCustomDataRows();
		// The map can also hold records cached for other ids in this thread, and each of them
		// yields a row as well.
		for (Map.Entry<String, ImageInfo> entry : imageInfoMap.entrySet()) {
			DataRowSet dsRow = new DataRowSet();
            dsRow.put("imagenumber", new TextField(entry.getValue().getImageNo()));
			customDataRows.add(dsRow);
		}
	}

    private static Map<String, ImageInfo> batchGetImageInfo(List<String> ids) {
        // 图片信息缓存在当前请求作用域的ThreadCache中
        Map<String, ImageInfo> imageInfos = (Map<String, ImageInfo>) ThreadCache.get("voucher_print_Image_cachekey");
        // A missing or empty cache triggers a batch lookup whose result becomes the cache;
        // otherwise the cache is extended with putAll only when it lacks the first id.
        if(imageInfos == null || imageInfos.size() == 0) {
            ImageService service = ServiceFactory.getService(ImageService.class);
            imageInfos = service.getImageInfoInsideBatch(ids,ImageQueryTypeEnum.BillId.getField());
            ThreadCache.put("voucher_print_Image_cachekey", imageInfos);
        }
        else if(!imageInfos.containsKey(ids.get(0))){    // 可能ThreadCache的上一次缓存中没有包含当前所需的ID
            ImageService service = ServiceFactory.getService(ImageService.class);
            Map<String, ImageInfo> imageInfoMap = service.getImageInfoInsideBatch(ids,ImageQueryTypeEnum.BillId.getField());
            imageInfos.putAll(imageInfoMap);
        }
        return imageInfos;
    }
}
