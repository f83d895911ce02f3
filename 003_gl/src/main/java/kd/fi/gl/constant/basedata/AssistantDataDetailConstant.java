/*
 * Names the bos_assistantdata_detail entity and its group property as PropertyKey constants, and
 * getEntityKey reports that entity name.
 */
package kd.fi.gl.constant.basedata;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

public class AssistantDataDetailConstant extends BaseDataConstant{

    public static final String Entity = "bos_assistantdata_detail";

    public static final PropertyKey Entity_Group = new PropertyKey(Entity, "group");

    @Override
    public String getEntityKey() {
        return Entity;
    }
}
