/*
 * Builds a tree of an entity's reference and entry properties, up to three levels deep, and
 * returns the field the user picks if it references the expected basedata or assistant type.
 * afterBindData builds the tree from show parameters through getChildNodeInfos. That method
 * recurses via getPropItems, marks matching nodes with type "1", and keeps only nodes that match
 * or lead to a match. The tree is stored as JSON in the page cache under the dtName key. The
 * select button reads that JSON back and finds the focused node, then either returns its id and
 * path text to the parent and closes, or shows a tip.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;

/**
 * 高级核算维度选择
 *
 */
public class AssistPropTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final int firstLevel = 1;                // 第一层树（表单名称）
    private static final int lastLevel = 3;                // 最后一层树（子表名称，基础资料名称）

    private static final String typeOk = "1";                //类型匹配
    private static final String typeNo = "0";                //类型不匹配

    @Override
    public void initialize() {
        // Registers the select button and this plugin as listener of the property tree.
        this.addClickListeners("btnreturndata");
        TreeView tree = (TreeView) this.getControl("proptree");
        tree.addTreeNodeClickListener(this);
        super.initialize();
    }

    /**
     * 选择按钮响应事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        if ("btnreturndata".equalsIgnoreCase(btn.getKey())) {
            returnDataToParent();
        }
    }

    /**
     * 选择对应核算项目
     */
    private void returnDataToParent() {
        IFormView view = this.getView();

        String dtName = (String) view.getFormShowParameter().getCustomParam("dtName");
        // The full tree, with match types and paths, is read back from the JSON initTree stored
        // under the same dtName key.
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(dtName), TreeNode.class);
        TreeView tree = (TreeView) this.getControl("proptree");
        // The focused node comes from the tree control's state as a map; only its "id" entry is
        // used, to find the node in the cached tree.
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        if (map == null) {
            view.showTipNotification(ResManager.loadKDString("请选择字段", "AssistPropTreePlugin_0", "fi-gl-formplugin", new Object[0]));
        } else {
            TreeNode focusNode = root.getTreeNode((String) map.get("id"), lastLevel);
            // Only matching nodes are returned; e.g. focusing "entryentity.customer" of type "1"
            // under root "Bill" returns desc "Bill.Entry.Customer" and value
            // "entryentity.customer".
            if (typeOk.equals(focusNode.getType())) {
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("desc", focusNode.getLongNumber());
                returnData.put("value", focusNode.getId());
                view.returnDataToParent(returnData);
                view.close();
            } else {
                String format = ResManager.loadKDString("请选择%s属性的字段", "AssistPropTreePlugin_1", "fi-gl-formplugin", new Object[0]);
                // The tip names the expected type taken from the "type" show parameter.
                String propName = (String) view.getFormShowParameter().getCustomParam("type");
                view.showTipNotification(String.format(format, propName));
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        initTree();
    }

    /***
     * 初始化属性树
     */
    private void initTree() {
        IFormView view = this.getView();
        // Reads "dtName" (entity to scan), "name" (root text and start of every path), and the
        // optional "basedataType" and "assistantType" to match against.
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();

        String dtName = (String) customParams.get("dtName");
        TreeNode root = new TreeNode();
        String name = (String) customParams.get("name");
        root.setText(name);
        // Root id "0" is special: children get no id prefix under it, so top-level fields keep
        // their bare property names.
        root.setId("0");
        root.setLongNumber(name);
        String assistantType = customParams.get("assistantType") == null ? null : (String) customParams.get("assistantType");
        String basedataType = customParams.get("basedataType") == null ? null : (String) customParams.get("basedataType");
        // Building starts at level 1; the current language selects each property's display name.
        getChildNodeInfos(Lang.get().toString(), root, dtName, firstLevel, null, basedataType, assistantType);
        // Cached so returnDataToParent can find nodes by id and read their match type and path.
        this.getPageCache().put(dtName, SerializationUtils.toJsonString(root));
        root.setIsOpened(true);
        TreeView tree = (TreeView) this.getControl("proptree");
        tree.addNode(root);
    }

    /**
     * 校验类型、组织基础资料单独特化一下
     *
     * @param basedataType
     * @param baseEntityId
     * @return
     */
    private boolean checkType(String basedataType, String baseEntityId) {
        // Organization and administrative organization are interchangeable: wanting "bos_adminorg"
        // accepts a "bos_org" property and vice versa; other types must match exactly, and a null
        // basedataType matches nothing.
        if ("bos_org".equals(basedataType) || "bos_adminorg".equals(basedataType)) {
            return "bos_org".equals(baseEntityId) || "bos_adminorg".equals(baseEntityId);
        } else {
            return baseEntityId.equals(basedataType);
        }
    }

    /**
     * Adds to parent the nodes for the properties of dtName, or of the entry parentProp when
     * given, and recurses into referenced entities and entries until level exceeds lastLevel.
     */
    private void getChildNodeInfos(String lang, TreeNode parent, String dtName, int level, EntryProp parentProp, String basedataType, String assistantType) {
        // 超过最后一层不再展开
        if (level > lastLevel) {
            return;
        }
        List<DynamicProperty> properties = getPropItems(parentProp, dtName);
        List<TreeNode> children = new ArrayList<>();
        for (DynamicProperty dynamicProperty : properties) {
            // Properties with no display name in this language are left out along with their whole
            // subtree.
            String displayName = dynamicProperty.getDisplayName().get(lang);

            // 显示名称为空时继续循环
            if (StringUtils.isBlank(displayName)) {
                continue;
            }
            TreeNode node = new TreeNode();
            node.setText(displayName);
            String name = dynamicProperty.getName();
            // Ids are dotted paths of property names, e.g. "entryentity" then
            // "entryentity.customer"; longNumber builds the same path from display names, starting
            // with the root's name.
            String preID = "0".equals(parent.getId()) ? "" : parent.getId() + ".";
            node.setId(preID + name);
            node.setLongNumber(parent.getLongNumber() + "." + displayName);
            // Every node starts as non-matching and becomes "1" below only on a type match.
            node.setType(typeNo);
            if (dynamicProperty instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp) dynamicProperty;
                String baseEntityId = prop.getBaseEntityId();

                // 非扩展类型
                if (StringUtils.isNotBlank(baseEntityId)) {
                    if (checkType(basedataType, baseEntityId)) {
                        node.setType(typeOk);
                    }
                    // level is raised only for the recursive call and restored after it, so
                    // siblings are judged at the same level by the keep test below.
                    level++;
                    // 递归获取基础资料的属性
                    getChildNodeInfos(lang, node, baseEntityId, level, null, basedataType, assistantType);
                    level--;
                }
                // Assistant properties also match by their assistant type id against the
                // "assistantType" parameter.
                if (dynamicProperty instanceof AssistantProp) {
                    AssistantProp assistProp = (AssistantProp) dynamicProperty;
                    String asstTypeId = assistProp.getAsstTypeId();
                    // 扩展属性
                    if (StringUtils.isNotBlank(asstTypeId) && asstTypeId.equals(assistantType)) {
                        node.setType(typeOk);
                    }
                }

            } else if (dynamicProperty instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) dynamicProperty;
                if (entryProp != null) {
                    level++;
                    // Entry fields are read from the entry's item type, so dtName is passed as
                    // null.
                    getChildNodeInfos(lang, node, null, level, entryProp, basedataType, assistantType);
                    level--;
                }
            } else if (dynamicProperty instanceof MulBasedataProp) {
                // Multi-select basedata ids get ".fbasedataid" appended before recursion, so their
                // children carry it too, e.g. "tags.fbasedataid.name".
                node.setId(node.getId() + ".fbasedataid");
                MulBasedataProp mulBasedataProp = (MulBasedataProp) dynamicProperty;
                String baseEntityId = mulBasedataProp.getBaseEntityId();

                // 非扩展类型
                if (StringUtils.isNotBlank(baseEntityId)) {
                    if (checkType(basedataType, baseEntityId)) {
                        node.setType(typeOk);
                    }
                    level++;
                    // 递归获取基础资料的属性
                    getChildNodeInfos(lang, node, baseEntityId, level, null, basedataType, assistantType);
                    level--;
                }
            }
            List<TreeNode> temp = node.getChildren();
            // At levels 1 and 2 a node stays if it has kept children or matches; at lastLevel only
            // matching nodes stay, since nothing below them is built.
            if ((level < lastLevel && temp != null && !temp.isEmpty()) || typeOk.equals(node.getType())) {
                node.setParentid(parent.getId());
                children.add(node);
            }
        }
        // When nothing is kept, parent's children are left as they were, not set to an empty list.
        if (!children.isEmpty()) {
            parent.setChildren(children);
        }
    }

    /***
     * 获取指定实体的属性
     * parentProp: 单据体属性；
     * dtName：基础资料
     * */
    private List<DynamicProperty> getPropItems(EntryProp parentProp, String dtName) {
        List<DynamicProperty> propList = new ArrayList<>();
        DataEntityPropertyCollection properties;
        // Entry properties are read from the entry's row type; otherwise the properties come from
        // the metadata of the entity dtName.
        if (parentProp != null) {
            properties = parentProp.getDynamicCollectionItemPropertyType().getProperties();
        } else {
            properties = EntityMetadataCache.getDataEntityType(dtName).getProperties();
        }
        // Only basedata, entry and multi-select basedata properties with a non-blank alias are
        // listed; basedata checks its own alias, the two collection kinds the alias of their item
        // type.
        for (IDataEntityProperty iDataEntityProperty : properties) {
            if (iDataEntityProperty instanceof BasedataProp) {
                String alias = iDataEntityProperty.getAlias();
                if (StringUtils.isNotBlank(alias)) {
                    propList.add((DynamicProperty) iDataEntityProperty);
                }
            } else if (iDataEntityProperty instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) iDataEntityProperty;
                String alias = entryProp.getDynamicCollectionItemPropertyType().getAlias();
                if (StringUtils.isNotBlank(alias)) {
                    propList.add((DynamicProperty) iDataEntityProperty);
                }
            } else if (iDataEntityProperty instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) iDataEntityProperty;
                String alias = mulBasedataProp.getDynamicCollectionItemPropertyType().getAlias();
                if (StringUtils.isNotBlank(alias)) {
                    propList.add((DynamicProperty) iDataEntityProperty);
                }
            }
        }
        return propList;
    }
}
