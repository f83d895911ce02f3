/*
 * Lets the user pick fields of the entity named by the "valuesource" show parameter from a tree,
 * and returns the picks to the calling form. After data binding, the tree is built from entity
 * metadata, shown, and stored serialized in the page cache. The chosen node ids are kept there
 * too, as a serialized set. Tree clicks add leaf ids to that set and refresh the selected list,
 * and remove actions shrink or clear it. The OK button maps each id to its node text and returns
 * the map; click and OK read the tree back from the cache, so afterBindData must have cached it
 * first.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 核算项目（辅助属性）界面，返回选中的核算项目信息
 */
public class AssistPropFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String F7_SELECTED_LISTAP = "f7selectedlistap";
    private static final String TREE_VIEW = "treeviewap";
    private static final String ROOT_NODE = "0";
    private static final String VALUE_SOURCE = "valuesource";
    private static final String BTN_OK = "btnok";
    private static final String SELECTED_FIELDS = "selectedfields";

    /**
     * Page cache key for the serialized tree built in afterBindData; getTreeNode reads it back on
     * every click and on OK.
     */
    private static final String TREE_NODE_CACHE = "treeNodeCache";
    /**
     * Page cache key for the serialized set of selected node ids; it is absent until the first
     * preset or click, and the remove-all action deletes it.
     */
    private static final String SELECTED_FIELDS_CACHE = "selectedfieldscache";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 来源实体对象ID
        String valueSource = (String) this.getView().getFormShowParameter().getCustomParam(VALUE_SOURCE);
        // Without a source entity no tree is built or cached, so later clicks report an expired
        // cache and OK returns an empty map.
        if (StringUtils.isEmpty(valueSource)) {
            return;
        }
        // 获取指定基础资料的核算维度树
        TreeNode treeNode = getAssistPropsNode(valueSource);
        // 树结构赋值
        TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW);
        tree.addNode(treeNode);
        // 暂存
        getPageCache().put(TREE_NODE_CACHE, GLUtil.toSerializedString(treeNode));

        // 获取已选择选项
        String fields = (String) this.getView().getFormShowParameter().getCustomParam(SELECTED_FIELDS);
        if (StringUtils.isEmpty(fields)) {
            return;
        }
        // The preset selection comes in the same shape OK returns, a serialized map of node id to
        // text; only the keys are used, and texts are re-read from the tree.
        Map<String, String> map = (Map<String, String>) GLUtil.fromSerializedString(fields);
        Set<String> selectedFields = new HashSet<>(map.keySet());

        // Ids not found in the tree are left out of the list but still cached in the set, so they
        // stay selected; OK skips them as well.
        setSelectedList(treeNode, selectedFields);
        // 暂存
        cacheSelectFields(selectedFields);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);

        TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW);
        tree.addTreeNodeClickListener(this);

        F7SelectedList selectedList = (F7SelectedList) this.getControl(F7_SELECTED_LISTAP);

        selectedList.addF7SelectedListRemoveListener(new F7SelectedListRemoveListener() {
            @Override
            public void RemoveClick(F7SelectedListRemoveEvent evt) {
                // The removed item's param is taken as a node id and dropped from the cached set;
                // if nothing is cached, nothing happens.
                Object param = evt.getParam();
                if (null == param) {
                    return;
                }
                Set<String> selectFields = getSelectFieldsFromCache();
                if (null == selectFields) {
                    return;
                }
                selectFields.remove(param.toString());
                // 暂存
                cacheSelectFields(selectFields);
            }
        });
        selectedList.addF7SelectedListRemoveAllListener(new F7SelectedListRemoveListener() {
            @Override
            public void RemoveClick(F7SelectedListRemoveEvent evt) {
                // Clearing the cached set means the next click starts again from an empty set.
                removeSelectFieldCache();
            }
        });
    }

    /**
     * 辅助核算节点选择事件处理
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        // The tree comes only from the page cache; if afterBindData did not cache it, the click is
        // refused with a tip.
        TreeNode treeNode = getTreeNode();
        if (treeNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("缓存已失效，请重新打开页面。", "AssistPropFormPlugin_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // 已选辅助核算树节点id
        Set<String> selectFields = getSelectFieldsFromCache();
        if (null == selectFields) {
            // On the first selection no set is cached yet, so an empty one is started.
            selectFields = new HashSet<>(8);
        }
        Object nodeId = evt.getNodeId();
        if (null == nodeId) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中节点为空。", "AssistPropFormPlugin_1", "fi-gl-formplugin", new Object[0]));
            return;
        }
        TreeNode selectNode = treeNode.getTreeNode(nodeId.toString(), 5);
        if (selectNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到当前选中节点对应数据。", "AssistPropFormPlugin_2", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // Only leaves are picked: a basedata property node with child fields is ignored, while its
        // child such as "customer.name" is added.
        if (null != selectNode.getChildren() && !selectNode.getChildren().isEmpty()) { // 排除父节点
            return;
        }
        selectFields.add(nodeId.toString());
        // The whole set is turned into list items again after each click; clicking an id already
        // in the set leaves the set unchanged.
        setSelectedList(treeNode, selectFields);

        cacheSelectFields(selectFields);
    }

    /**
     * Looks up each selected id in the tree, builds an id/text item for it, skips ids the tree
     * lacks, and hands the items to the selected-list control.
     */
    private void setSelectedList(TreeNode treeNode, Set<String> selectFields) {

        List<ValueTextItem> valueTextItems = new ArrayList<>(selectFields.size());
        for (String selectField : selectFields) {
            TreeNode node = treeNode.getTreeNode(selectField, 5);
            if (null == node) {
                continue;
            }
            valueTextItems.add(new ValueTextItem(node.getId(), node.getText()));
        }
        F7SelectedList ctrl = (F7SelectedList) this.getView().getControl(F7_SELECTED_LISTAP);
        ctrl.addItems(valueTextItems);
    }

    /**
     * 获取树结构缓存
     *
     * @return
     */
    private TreeNode getTreeNode() {
        TreeNode treeNode = null;
        String treeNodeCache = getPageCache().get(TREE_NODE_CACHE);
        if (!StringUtils.isEmpty(treeNodeCache)) {
            treeNode = (TreeNode) GLUtil.fromSerializedString(treeNodeCache);
        }
        return treeNode;
    }

    /**
     * 返回选择值
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String Key = control.getKey();
        if (BTN_OK.equals(Key)) {
            returnSelectResult();
        }
    }

    /**
     * 返回选择结果
     */
    private void returnSelectResult() {
        // The result maps node id to display text, e.g. "customer.name" to "Customer.Name"; with
        // no cached tree or selection an empty map is returned and the form still closes.
        Map<String, String> result = new HashMap<>(32);
        Set<String> selectFields = getSelectFieldsFromCache();
        TreeNode treeNode = getTreeNode();
        if (null != treeNode && null != selectFields) {
            for (String selectField : selectFields) {
                TreeNode node = treeNode.getTreeNode(selectField, 5);
                if (null == node) {
                    continue;
                }
                result.put(selectField, node.getText());
            }
        }
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * 获取一个基础资料对应的核算维度树
     *
     * @param valueSource
     * @return
     */
    private TreeNode getAssistPropsNode(String valueSource) {
        // 获取实体类
        IDataEntityType entityType = EntityMetadataCache.getDataEntityType(valueSource);
        // 获取属性集合
        DataEntityPropertyCollection propertys = entityType.getProperties();

        // The root has id "0", which property nodes name as their parent; their own ids are
        // property names, so child field ids take the form property.child.
        TreeNode root = new TreeNode("", ROOT_NODE, entityType.getDisplayName().toString());
        // 默认展开
        root.setIsOpened(true);
        for (IDataEntityProperty property : propertys) {
            // Properties without an alias, and entry properties, are left out of the tree.
            if (StringUtils.isEmpty(property.getAlias())) {
                continue;
            }

            if (property instanceof EntryProp) {
                continue;
            }
            // 判断是否是基础资料类型
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                String propertyName = property.getName();
                String displayName = null == property.getDisplayName() ? "" : property.getDisplayName().toString();

                // A basedata property becomes a branch holding the fields of its referenced type;
                // if none of them has a display name, it has no children and is picked as a leaf
                // itself.
                TreeNode node = new TreeNode(ROOT_NODE, propertyName, displayName);
                // 增加子节点
                IDataEntityType bdType = bdProp.getComplexType();

                for (IDataEntityProperty childProp : bdType.getProperties()) {
                    LocaleString localeString = childProp.getDisplayName();
                    if (null == localeString) {
                        continue;
                    }
                    // Example: property "customer" shown as "Customer" with child "name" shown as
                    // "Name" gives id "customer.name" and text "Customer.Name".
                    String fullName = propertyName + "." + childProp.getName();
                    TreeNode detailNode = new TreeNode(propertyName, fullName, displayName + "." + localeString.toString());
                    node.addChild(detailNode);
                }

                root.addChild(node);
                // Skips the plain-field step below, so a basedata property is not added a second
                // time as a leaf.
                continue;
            }

            LocaleString localeString = property.getDisplayName();
            if (null == localeString) {
                continue;
            }

            // Any other property with a display name becomes a leaf directly under the root, with
            // its property name as id.
            TreeNode node = new TreeNode(ROOT_NODE, property.getName(), localeString.getLocaleValue());
            root.addChild(node);
        }
        return root;
    }

    /**
     * 临时存储已选辅助核算项
     *
     * @param selectFields
     */
    private void cacheSelectFields(Set<String> selectFields) {
        // The whole set is written on every change, replacing the previous cached value.
        getPageCache().put(SELECTED_FIELDS_CACHE, GLUtil.toSerializedString(selectFields));
    }

    /**
     * 从缓存获取已选辅助核算项
     *
     * @return
     */
    private Set<String> getSelectFieldsFromCache() {
        Set<String> selectFields;
        String selectFieldsCache = getPageCache().get(SELECTED_FIELDS_CACHE);
        selectFields = null;
        if (!StringUtils.isEmpty(selectFieldsCache)) {
            // Returns null, not an empty set, when nothing is cached; callers check for null.
            selectFields = (Set<String>) GLUtil.fromSerializedString(selectFieldsCache);
        }
        return selectFields;
    }

    /**
     * 清空选择结果缓存
     */
    private void removeSelectFieldCache() {
        getPageCache().remove(SELECTED_FIELDS_CACHE);
    }
}
