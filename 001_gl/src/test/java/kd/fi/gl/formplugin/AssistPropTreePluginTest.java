/*
 * Tests the picker of fields that lead to an asked base data type. The field helper builds a chain
 * in the metadata cache from the bill through bd_customer to an admin org. The test opens the form
 * with the bill, its caption, the asked type and its caption, then checks the tree, the tip for a
 * wrong-type node and the returned pair for a right one.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 52: the assist property picker lists the bill's base data fields of the asked type (and the fields leading to them) and returns the chosen one. */
public class AssistPropTreePluginTest {
    @Test
    void listsMatchingFieldsAndReturnsTheChosenOneOrAsksForOne() {
        Rows.reset();
        field("gl_testbill", "customer", "bd_customer", "Customer");
        field("gl_testbill", "material", "bd_material", "Material");   // leads to no org: left out
        field("bd_customer", "createorg", "bos_adminorg", "Creator");  // an admin org stands for an org
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gl_assistproptree");
        p.setCustomParam("dtName", "gl_testbill");
        p.setCustomParam("name", "Bill");
        p.setCustomParam("basedataType", "bos_org");
        p.setCustomParam("type", "Org");
        FormHost<AssistPropTreePlugin> h = FormHost.of(new AssistPropTreePlugin(), p);
        TreeView tree = new TreeView();
        h.control("proptree", tree).open();
        // Material is left out, so customer, the one field that leads to an org, is the root's
        // only child.
        assertEquals("customer", tree.getNodes().get(0).getChildren().get(0).getId());
        assertEquals(1, tree.getNodes().get(0).getChildren().size());
        tree.treeNodeClick("customer");
        h.click("btnreturndata");
        assertEquals("[tip: 请选择Org属性的字段]", String.valueOf(h.view().getShown()));
        tree.treeNodeClick("customer.createorg");
        h.click("btnreturndata");
        Map<?, ?> chosen = (Map<?, ?>) h.view().getReturnData();
        // desc starts with the name param and appends each caption on the path, while value joins
        // the field names, giving Bill.Customer.Creator and customer.createorg.
        assertEquals("Bill.Customer.Creator|customer.createorg", chosen.get("desc") + "|" + chosen.get("value"));
    }

    /**
     * Registers a base data field on an entity with the alias f, name, id, for example
     * fcustomerid.
     */
    private static void field(String entity, String name, String base, String caption) {
        BasedataProp prop = new BasedataProp();
        prop.setName(name);
        prop.setAlias("f" + name + "id");
        prop.setDisplayName(new LocaleString(caption));
        prop.setBaseEntityId(base);
        EntityMetadataCache.getDataEntityType(entity).addProperty(prop);
    }
}
