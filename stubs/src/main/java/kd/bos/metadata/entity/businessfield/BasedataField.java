// Stand-in for the host platform: BasedataField, written from its callers.
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

/** A base-data field: the entity it refers to and the field holding the org that limits its choices. */
public class BasedataField extends Field {
    private String baseEntityId;
    private String orgFieldId;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setOrgFieldId(String orgFieldId) {
        this.orgFieldId = orgFieldId;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> m = super.createEditor();
        m.put("baseEntityId", baseEntityId);
        m.put("orgFieldId", orgFieldId);
        return m;
    }
}
