/*
 * Tests the assist property form against base data metadata built in memory. A plain name field
 * and a group field, whose own type holds a number field, are added to bd_testsource, the entity
 * the valuesource param names. The form opens with a stored choice that also names a field key
 * missing from the metadata. The test then clicks tree nodes and OK and reads the returned map of
 * field path to caption.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.list.F7SelectedList;
import kd.bos.form.control.TreeView;
import kd.bos.standin.FormHost;
import kd.fi.gl.util.GLUtil;
import org.junit.jupiter.api.Test;

/** Job 52: the assist property form lists a base data's header fields (a referenced one with its own fields), keeps the chosen leaves and returns them. */
public class AssistPropFormPluginTest {
    @Test
    void keepsChosenLeavesAndReturnsThemWithTheirTexts() {
        Rows.reset();
        DynamicSimpleProperty name = new DynamicSimpleProperty("name", String.class, null);
        name.setAlias("fname");
        name.setDisplayName(new LocaleString("Name"));
        DynamicObjectType groupType = new DynamicObjectType("grp");
        DynamicSimpleProperty number = new DynamicSimpleProperty("number", String.class, null);
        number.setDisplayName(new LocaleString("Number"));
        groupType.addProperty(number);
        BasedataProp group = new BasedataProp("group", groupType);
        group.setAlias("fgroupid");
        group.setDisplayName(new LocaleString("Group"));
        EntityMetadataCache.getDataEntityType("bd_testsource").addProperty(name);
        EntityMetadataCache.getDataEntityType("bd_testsource").addProperty(group);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gl_assistprop");
        p.setCustomParam("valuesource", "bd_testsource");
        // The singleton map is immutable, so it is copied into a HashMap; otherwise the put on the
        // next line would throw.
        Map<String, String> chosen = new HashMap<>(Collections.singletonMap("name", "Name"));
        chosen.put("gone", "a field no longer there");
        p.setCustomParam("selectedfields", GLUtil.toSerializedString(chosen));
        FormHost<AssistPropFormPlugin> h = FormHost.of(new AssistPropFormPlugin(), p);
        TreeView tree = new TreeView();
        F7SelectedList list = new F7SelectedList();
        h.control("treeviewap", tree).control("f7selectedlistap", list).open();
        assertEquals(1, list.getItems().size());   // the earlier choice still in the tree
        tree.treeNodeClick("group");               // a node with fields of its own is not a choice
        // A nested leaf is keyed by its parent's and its own field names joined with a dot.
        tree.treeNodeClick("group.number");
        h.click("btnok");
        Map<?, ?> result = (Map<?, ?>) h.view().getReturnData();
        assertEquals(2, result.size());
        // Captions of nested leaves join the same way, so Group plus Number gives Group.Number.
        // The stale key and the group node itself are not among the two entries.
        assertEquals("Name|Group.Number", result.get("name") + "|" + result.get("group.number"));
    }
}
