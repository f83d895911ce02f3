// Stand-in for the host platform: AttachmentServiceHelper, written from its callers.
package kd.bos.servicehelper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.DataStore;

/** Binds uploaded files to a bill: each becomes a bos_attachment object in the store. */
public class AttachmentServiceHelper {
    /** attachmentDatas maps a panel key to the panel's file entries (name, url, size ...). */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentDatas) {
        DynamicObjectCollection saved = new DynamicObjectCollection(DataStore.type("bos_attachment"), null);
        for (Map.Entry<String, Object> panel : attachmentDatas.entrySet()) {
            for (Map<String, Object> file : (List<Map<String, Object>>) panel.getValue()) {
                DynamicObject a = DataStore.newObject("bos_attachment");
                String name = String.valueOf(file.get("name"));
                a.set("FInterID", String.valueOf(pkId));
                a.set("FBillType", formId);
                a.set("FAttachmentPanel", panel.getKey());
                a.set("FAttachmentName", name);
                a.set("FExtName", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
                a.set("FFileId", file.get("url"));
                a.set("FATTACHMENTSIZE", file.get("size"));
                a.set("FCreateTime", new Date());
                a.set("FCreateMen", Long.valueOf(RequestContext.get().getUserId()));
                DataStore.save(a);
                saved.add(a);
            }
        }
        return saved;
    }
}
