/*
 * Builds a two-level tree of image file names from a JSON string array passed in the "url" custom
 * parameter, and shows the clicked file in an embedded frame. afterBindData deserializes the
 * array, and initTree adds a fixed root "0", a child for the first entry labelled with the
 * voucher's bill number, and grandchildren for the remaining entries. treeNodeClick reads the
 * parameters again and builds an image-view URL from the request's tenant and account, the bill
 * type, the clicked node id as file name and a bill id taken from the first entry.
 */
package kd.fi.gl.formplugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ShowVoucherAchieveImage extends AbstractTreeListPlugin implements TreeNodeClickListener {
	/**
	 * Kept by initialize so that initTree, called later from afterBindData, can add nodes to it.
	 */
	private TreeView treev;
	/**
	 * Filled on each click from the "billtype" custom parameter.
	 */
	private String billtype;
	private static final Log logger = LogFactory.getLog(ShowVoucherAchieveImage.class);

	public void initialize() {
		TreeView fieldTree = (TreeView) this.getControl("treeviewap");
		fieldTree.addTreeNodeClickListener(this);
		fieldTree.addTreeNodeClickListener(this);
		this.treev = fieldTree;
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String url = (String) fsp.getCustomParam("url");
		String[] urls = (String[]) SerializationUtils.fromJsonString(url, String[].class);
		this.initTree(urls);
	}

	private void initTree(String[] urls) {
		TreeNode firstRoot = new TreeNode();
		firstRoot.setParentid("");
		firstRoot.setId("0");
		firstRoot.setText(
				ResManager.loadKDString("单据影像", "ShowVoucherAchieveImage_0", "fi-gl-formplugin", new Object[0]));
		firstRoot.setIsOpened(true);
		this.treev.addNode(firstRoot);
		if (urls != null && urls.length != 0) {
			TreeNode treeNode = new TreeNode();
			// Only the text before the first "@@" is used, e.g. "123456.jpg@@x" gives
			// "123456.jpg", which the query below turns into id "123456".
			String[] urlstrs = urls[0].split("@@");
			String voucherid = urlstrs[0];
			// the first entry is the voucher file name; its last four characters are cut off to get the voucher id
			DynamicObject dyn = QueryServiceHelper.queryOne("gl_voucher", "billno",
					new QFilter[] { new QFilter("id", "=", voucherid.substring(0, voucherid.length() - 4)) });
			// The voucher node id gets a trailing "1" and attachment ids get a trailing "0"; these
			// suffixed ids are what treeNodeClick sends as the file name.
			voucherid = voucherid + "1";
			treeNode.setParentid("0");
			treeNode.setId(voucherid);
			treeNode.setText(dyn.getString("billno"));
			treeNode.setIsOpened(true);
			firstRoot.addChild(treeNode);
			if (urls.length > 1) {
				for (int i = 1; i < urls.length; ++i) {
					urlstrs = urls[i].split("@@");
					TreeNode attachNode = new TreeNode();
					attachNode.setParentid(voucherid);
					// Adding the int 0 to a string appends the character "0".
					attachNode.setId(urlstrs[0] + 0);
					attachNode.setText(urlstrs[0]);
					attachNode.setIsOpened(true);
					treeNode.addChild(attachNode);
				}
			}

		}
	}

	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String billid = "";
		this.billtype = (String) fsp.getCustomParam("billtype");
		String urlstr = (String) fsp.getCustomParam("url");
		String[] urls = (String[]) SerializationUtils.fromJsonString(urlstr, String[].class);
		if (urls != null && urls.length >= 1) {
			// The first entry is cut at "@@" and then at the first dot, so "123456.jpg@@x" gives
			// bill id "123456".
			billid = urls[0].split("@@")[0].split("\\.")[0];
			String nodeId = (String) evt.getNodeId();
			// The root is only a label, so clicking it leaves the frame unchanged.
			if (!"0".equals(nodeId)) {
				String tenantId = RequestContext.get().getTenantId();
				String accountId = RequestContext.get().getAccountId();

				String billtypeParam = String.valueOf(this.billtype);
				String billidParam = billid;
				try {
					// Encoding keeps special characters in names from breaking the query string;
					// if it throws, the error is logged and the values not yet encoded stay raw.
					nodeId = URLEncoder.encode(nodeId, "UTF-8");
					billtypeParam = URLEncoder.encode(billtypeParam, "UTF-8");
					billidParam = URLEncoder.encode(billidParam, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					logger.error(e);
				}
				String url = "imageview/show.do?tenantId=" + tenantId + "&accountId=" + accountId + "&billtype="
						+ billtypeParam + "&filename=" + nodeId + "&billid=" + billidParam;
				Html htmlap = (Html) this.getView().getControl("htmlap");
				String htmlContent = "<iframe src='" + url + "'></iframe >";
				// Each click replaces the whole frame, so only one image page is shown at a time.
				htmlap.setConent(htmlContent);
			}
		}
	}
}
