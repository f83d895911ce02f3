/*
 * Builds the field tree for a financial-indicator formula editor and inserts the chosen leaf ids
 * into the expression. The root node "0" has four report-type nodes, whose ids equal the
 * report-unit codes. Report items for the opening organisation hang under those nodes, each with
 * leaves for the period values. initialize must run before afterCreateNewData, because initTree
 * adds nodes through the tree control it caches. initSecondRoot must fill the node map before the
 * items are attached. treeNodeClick then accepts only seven-character ids that the nonFields
 * parameter does not exclude.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class GLReportFormulaEdit extends FormulaEdit {

    /**
     * The tv_fields tree control, cached by initialize for use in initTree.
     */
    private TreeView treev;

    /**
     * Report-type nodes keyed by report-unit code; filled by initSecondRoot and read by initTree
     * to find each item's parent.
     */
    private Map<String, TreeNode> map = new HashMap<>();
    private static final String GL_BALANCESHEET = "gl_balancesheet";
    private static final String GL_SHOWINCOME = "gl_showincome";
    private static final String GL_TAXSHOW = "gl_taxshow";
    private static final String GL_CASHFLOWSTAT = "gl_cashflowstat";


    @Override
    public void click(EventObject evt) {
        // Any throwable from the base click handling is shown to the user as an error notification
        // instead of propagating.
        try {
            super.click(evt);
        } catch (Throwable t) {
            getView().showErrorNotification(t.getMessage());
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        TreeView fieldTree = (TreeView) getControl("tv_fields");
        treev = fieldTree;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTree();
    }

    /**
     * Order matters: the root and the four report-type nodes are created, and the map is filled,
     * before any report item is attached.
     */
    private void initTree() {
        TreeNode parentNd = new TreeNode();
        parentNd.setParentid("");
        parentNd.setId("0");
        parentNd.setText(ResManager.loadKDString("财务指标", "GLReportFormulaEdit_0",
                "fi-gl-formplugin", new Object[0]));
        parentNd.setIsOpened(true);
        treev.addNode(parentNd);

        initSecondRoot(parentNd);
        Object useorg = getView().getFormShowParameter().getCustomParam("useorg");
        // "useorg" is parsed as a long id, so the base-data filter limits the items to those
        // available to that organisation.
        QFilter useorgfilter = BaseDataServiceHelper.getBaseDataFilter("gl_manage_rptitem", Long.valueOf(Long.parseLong(String.valueOf(useorg))));
        DynamicObjectCollection reportItems = QueryServiceHelper.query("gl_manage_rptitem",
                "id,number,name,rptunit", useorgfilter.toArray(), "number");
        TreeNode parent;
        TreeNode treeNode;
        for (DynamicObject reportItem : reportItems) {
            String name = reportItem.getString("name");
            // Items with an empty name are skipped, along with their value leaves.
            if (!StringUtils.isEmpty(name)) {
                treeNode = new TreeNode();
                // The parent is looked up by the item's report unit, so an item is attached only
                // under the report-type node with the same code.
                parent = map.get(reportItem.getString("rptunit"));
                treeNode.setParentid(reportItem.getString("rptunit"));
                treeNode.setId(reportItem.getString("number"));
                treeNode.setText(reportItem.getString("name"));
                parent.addChild(treeNode);
                // Adds the value leaves that match the item's report type; items of any other
                // report unit get no leaves.
                setItemSonNode(treeNode, reportItem);
            }
        }

        FormShowParameter showParam = getView().getFormShowParameter();
        // The display-text parameter "desp" fills both expression fields, while the "expression"
        // parameter goes to the description field.
        getModel().setValue("fexpression", showParam.getCustomParam("desp"));
        getModel().setValue("ftranexpr", showParam.getCustomParam("desp"));
        getModel().setValue("fdescription", showParam.getCustomParam("expression"));
    }

    private void setItemSonNode(TreeNode treeNode, DynamicObject reportItem) {
        String rptunit = reportItem.getString("rptunit");
        if (GL_BALANCESHEET.equals(rptunit)) {
            setBalancesheet(treeNode, reportItem);
        } else if (GL_SHOWINCOME.equals(rptunit)) {
            setShowincome(treeNode, reportItem);
        } else if (GL_TAXSHOW.equals(rptunit)) {
            setTaxShow(treeNode, reportItem);
        } else if (GL_CASHFLOWSTAT.equals(rptunit)) {
            setCashflowstat(treeNode, reportItem);
        }
    }

    /**
     * Tax-report items get six leaves: current-period amount, year-to-date, prior-period amount,
     * prior-period cumulative, same period last year, and same period last year cumulative.
     */
    private void setTaxShow(TreeNode treeNode, DynamicObject reportItem) {
        TreeNode sonNode1 = new TreeNode();
        sonNode1.setParentid(treeNode.getId());
        // The suffix is joined as text, not added, e.g. number "ABC123" gives the leaf id
        // "ABC1231".
        sonNode1.setId(reportItem.getString("number") + 1);
        sonNode1.setText(ResManager.loadKDString("本期金额", "GLReportFormulaEdit_1",
                "fi-gl-formplugin", new Object[0]));
        treeNode.addChild(sonNode1);

        TreeNode sonNode2 = new TreeNode();
        sonNode2.setParentid(treeNode.getId());
        sonNode2.setId(reportItem.getString("number") + 2);
        sonNode2.setText(ResManager.loadKDString("本年累计", "GLReportFormulaEdit_13",
                "fi-gl-formplugin", new Object[0]));
        treeNode.addChild(sonNode2);

        TreeNode sonNode3 = new TreeNode();
        sonNode3.setParentid(treeNode.getId());
        sonNode3.setId(reportItem.getString("number") + 3);
        sonNode3.setText(ResManager.loadKDString("上期金额", "GLReportFormulaEdit_3",
                "fi-gl-formplugin", new Object[0]));
        treeNode.addChild(sonNode3);

        TreeNode sonNode4 = new TreeNode();
        sonNode4.setParentid(treeNode.getId());
        sonNode4.setId(reportItem.getString("number") + 4);
        sonNode4.setText(ResManager.loadKDString("上期累计", "GLReportFormulaEdit_4",
                "fi-gl-formplugin", new Object[0]));
        treeNode.addChild(sonNode4);

        TreeNode sonNode5 = new TreeNode();
        sonNode5.setParentid(treeNode.getId());
        sonNode5.setId(reportItem.getString("number") + 5);
        sonNode5.setText(ResManager.loadKDString("上年同期金额", "GLReportFormulaEdit_5",
                "fi-gl-formplugin", new Object[0]));
        treeNode.addChild(sonNode5);

        TreeNode sonNode6 = new TreeNode();
        sonNode6.setParentid(treeNode.getId());
        sonNode6.setId(reportItem.getString("number") + 6);
        sonNode6.setText(ResManager.loadKDString("上年同期累计", "GLReportFormulaEdit_6",
                "fi-gl-formplugin", new Object[0]));
        treeNode.addChild(sonNode6);
    }

    /**
     * Cash-flow items get two leaves: current-period amount and same period last year.
     */
    private void setCashflowstat(TreeNode treeNode, DynamicObject reportItem) {
        TreeNode sonNode1 = new TreeNode();
        sonNode1.setParentid(treeNode.getId());
        sonNode1.setId(reportItem.getString("number") + 1);
        sonNode1.setText(ResManager.loadKDString("本期金额", "GLReportFormulaEdit_1",
                "fi-gl-formplugin", new Object[0]));

        TreeNode sonNode2 = new TreeNode();
        //2为上年同期金额
        sonNode2.setId(reportItem.getString("number") + 2);
        sonNode2.setText(ResManager.loadKDString("上年同期金额", "GLReportFormulaEdit_5",
                "fi-gl-formplugin", new Object[0]));

        treeNode.addChild(sonNode1);
        treeNode.addChild(sonNode2);
    }

    /**
     * Income-statement items get four leaves: current-period amount, year-to-date, same period
     * last year, and same period last year cumulative.
     */
    private void setShowincome(TreeNode treeNode, DynamicObject reportItem) {
        TreeNode sonNode1 = new TreeNode();
        sonNode1.setParentid(treeNode.getId());
        sonNode1.setId(reportItem.getString("number") + 1);
        sonNode1.setText(ResManager.loadKDString("本期金额", "GLReportFormulaEdit_1",
                "fi-gl-formplugin", new Object[0]));
        treeNode.addChild(sonNode1);

        TreeNode sonNode2 = new TreeNode();
        sonNode2.setParentid(treeNode.getId());
        sonNode2.setId(reportItem.getString("number") + 2);
        sonNode2.setText(ResManager.loadKDString("本年累计", "GLReportFormulaEdit_13",
                "fi-gl-formplugin", new Object[0]));
        treeNode.addChild(sonNode2);

        TreeNode sonNode3 = new TreeNode();
        sonNode3.setParentid(treeNode.getId());
        sonNode3.setId(reportItem.getString("number") + 3);
        sonNode3.setText(ResManager.loadKDString("上年同期金额", "GLReportFormulaEdit_5",
                "fi-gl-formplugin", new Object[0]));
        treeNode.addChild(sonNode3);

        TreeNode sonNode4 = new TreeNode();
        sonNode4.setParentid(treeNode.getId());
        sonNode4.setId(reportItem.getString("number") + 4);
        sonNode4.setText(ResManager.loadKDString("上年同期累计", "GLReportFormulaEdit_6",
                "fi-gl-formplugin", new Object[0]));
        treeNode.addChild(sonNode4);
    }

    /**
     * Balance-sheet items get two leaves: opening balance and closing balance.
     */
    private void setBalancesheet(TreeNode treeNode, DynamicObject reportItem) {
        TreeNode sonNode1 = new TreeNode();
        sonNode1.setParentid(treeNode.getId());
        sonNode1.setId(reportItem.getString("number") + 1);
        sonNode1.setText(ResManager.loadKDString("期初余额", "GLReportFormulaEdit_7",
                "fi-gl-formplugin", new Object[0]));
        treeNode.addChild(sonNode1);

        TreeNode sonNode2 = new TreeNode();
        sonNode2.setParentid(treeNode.getId());
        sonNode2.setId(reportItem.getString("number") + 2);
        sonNode2.setText(ResManager.loadKDString("期末余额", "GLReportFormulaEdit_8",
                "fi-gl-formplugin", new Object[0]));
        treeNode.addChild(sonNode2);
    }

    /**
     * These node ids equal the report-unit codes stored on report items, which is how initTree
     * matches items to parents through the map.
     */
    private void initSecondRoot(TreeNode parentNd) {
        String parentId = parentNd.getId();
        TreeNode treeNode1 = new TreeNode();
        treeNode1.setParentid(parentId);
        treeNode1.setId("gl_balancesheet");
        treeNode1.setText(ResManager.loadKDString("资产负债表", "GLReportFormulaEdit_9",
                "fi-gl-formplugin", new Object[0]));

        TreeNode treeNode2 = new TreeNode();
        treeNode2.setParentid(parentId);
        treeNode2.setId("gl_showincome");
        treeNode2.setText(ResManager.loadKDString("利润表", "GLReportFormulaEdit_10",
                "fi-gl-formplugin", new Object[0]));

        TreeNode treeNode3 = new TreeNode();
        treeNode3.setParentid(parentId);
        treeNode3.setId("gl_taxshow");
        treeNode3.setText(ResManager.loadKDString("企业纳税表", "GLReportFormulaEdit_11",
                "fi-gl-formplugin", new Object[0]));

        TreeNode treeNode4 = new TreeNode();
        treeNode4.setParentid(parentId);
        treeNode4.setId("gl_cashflowstat");
        treeNode4.setText(ResManager.loadKDString("现金流量表", "GLReportFormulaEdit_12",
                "fi-gl-formplugin", new Object[0]));

        parentNd.addChild(treeNode1);
        parentNd.addChild(treeNode2);
        parentNd.addChild(treeNode3);
        parentNd.addChild(treeNode4);

        // The map keys repeat the node ids set above, so renaming one without the other would
        // leave items with no parent.
        map.put("gl_balancesheet", treeNode1);
        map.put("gl_showincome", treeNode2);
        map.put("gl_taxshow", treeNode3);
        map.put("gl_cashflowstat", treeNode4);

    }

    /**
     * Clicking a node inserts its id into the fexpression field as a formula term, but only for
     * value leaves.
     */
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeID = e.getNodeId().toString();
        // Only seven-character ids are inserted, which holds for leaves whose item number has six
        // characters. The root, the report-type nodes and other ids are ignored.
        if (nodeID == null || nodeID.length() != 7) {
            return;
        }
        // "nonFields" is an optional JSON set of node ids that must not be inserted into this
        // expression.
        String nonFdStr = (String) this.getView().getFormShowParameter().getCustomParam("nonFields");
        if (StringUtils.isNotBlank(nonFdStr)) {
            Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
            if (!nonSet.contains(nodeID)) {
                FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeID);
            }
        } else {
            // When no exclusion set is passed, every seven-character leaf can be inserted.
            FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeID);
        }
    }
}
