/*
 * Decides whether the voucher form shows its right-hand split panel and its notice and relation
 * tabs, and opens the relation form inside the relation tab. Every check depends on whether the
 * voucher id is above zero. For id 0, every visibility check returns false and showRelationView
 * does nothing. The panel stays expanded when the cash-flow, relation or notice condition holds.
 * Notice checks query the account and cash-flow notice entities by voucher id or entry id.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.QFBuilder;

public class VoucherEditRightTabManager {
	private static final String SPLIT_CONTAINERAP = "splitcontainerap";
	private static final String RIGHT_SPLIT = "rightsplit";
	private static final String NOTICE_TAB = "reqtab";
	private static final String RELATION_TAB = "relationtab";
	private static final String GL_VCHRALT_FORM = "gl_vchralt_form";
	private static final String PARAM_VCHID = "voucherid";
	private static final String PARAM_ORGID = "orgid";
	private final VoucherEditView voucherEditView;
	private final Long voucherId;
	private final boolean isLoadForm;

	/**
	 * Rejects a null view with a localized message, then fixes the voucher id and load mode once.
	 * compareTo is called on the id, so the id must not be null.
	 */
	protected VoucherEditRightTabManager(VoucherEditView voucherEditView) {
		if (null == voucherEditView) {
			throw new IllegalArgumentException(
					ResManager.loadKDString("凭证编辑界面不能为空", "VoucherEditRightTabManager_0", "fi-gl-formplugin"));
		}
		this.voucherEditView = voucherEditView;

		// 凭证id和加载模式
		voucherId = this.voucherEditView.getValueGetter().getId();
		// For example, id 0 gives false, and any id above 0 gives true.
		isLoadForm = voucherId.compareTo(0L) > 0;
	}

	/** 设置右侧面板显示或隐藏 */
	protected final void setRightSplitPanelVisiable() {
		SplitContainer splitContainer = voucherEditView.getVchFormView().getControl(SPLIT_CONTAINERAP);
		// setCollapse takes the inverse of visibility, so the panel collapses when no tab needs
		// showing.
		splitContainer.setCollapse(RIGHT_SPLIT, !getRightSplitPanelVisiable());
	}

	/** 设置右侧面板显示或隐藏 */
	protected final void setRightSplitPanelVisiable(boolean visiable) {
		SplitContainer splitContainer = voucherEditView.getVchFormView().getControl(SPLIT_CONTAINERAP);
		splitContainer.setCollapse(RIGHT_SPLIT, !visiable);
	}

	/** 设置提醒页签是否显示 */
	protected final void setNoticeTabVisiable() {
		voucherEditView.getVchFormView().setVisible(getNoticeTabVisiable(), NOTICE_TAB);
	}

	/** 设置关系页签是否显示 */
	protected final void setRelationTabVisiable() {
		voucherEditView.getVchFormView().setVisible(getVoucherRelationTabVisiable(), RELATION_TAB);
	}

	/** 获取右侧面板是否显示 */
	private boolean getRightSplitPanelVisiable() {
		// The checks short-circuit in this order, so the notice queries run only when neither the
		// cash-flow nor the relation condition holds.
		return getCashFlowTabVisiable() || getVoucherRelationTabVisiable() || getNoticeTabVisiable();
	}

	/** 获取现金流量页签是否显示 */
	private boolean getCashFlowTabVisiable() {
		if (isLoadForm) {
			String mainStatus = voucherEditView.getValueGetter().getMainStatus();
			String suppStatus = voucherEditView.getValueGetter().getSuppStatus();
			// A main status other than 0 or 1, or a supplementary status other than 0, 1 or a,
			// makes the tab visible. For example, a main status of 2 shows it.
			boolean hasMain = !"0".equals(mainStatus) && !"1".equals(mainStatus);
			boolean hasSupp = !"0".equals(suppStatus) && !"1".equals(suppStatus) && !"a".equals(suppStatus);
			return hasMain || hasSupp;
		}
		return false;
	}

	/** 获取凭证关系页签是否显示 */
	private boolean getVoucherRelationTabVisiable() {
		if (isLoadForm) {
			String sourceType = voucherEditView.getValueGetter().getSourceType();
			// The tab shows when the voucher is a reversal or has been reversed, or when its
			// source type is not 0, 3, 7 or 8.
			return voucherEditView.getValueGetter().isReverse() || voucherEditView.getValueGetter().hasReverse()
					|| !("0".equals(sourceType) || "3".equals(sourceType) || "7".equals(sourceType)
							|| "8".equals(sourceType));
		}
		return false;
	}

	/** 获取提醒页签是否显示 */
	private boolean getNoticeTabVisiable() {
		// Status A skips both existence queries.
		if (isLoadForm && !"A".equals(voucherEditView.getValueGetter().getStatus())) {
			QFilter voucherIdFilter = new QFilter("voucher", QCP.equals, voucherId);
			boolean existsACNotice = QueryServiceHelper.exists("gl_acnotice", voucherIdFilter.toArray());
			boolean existsCFNotice = QueryServiceHelper.exists("gl_cfnotice", voucherIdFilter.toArray());
			return existsACNotice || existsCFNotice;
		}
		return false;
	}

	/**
	 * 根据row获取分录的提醒签收状态
	 *
	 * @param row 分录行索引,小于0返回false
	 * @return 是否提醒签收状态(已签收)
	 */
	protected final boolean getEntryRowNoticeCheckStatus(int row) {
		// A negative row index, or a voucher with an id that is not above 0, returns false without
		// querying. A row counts as signed when either notice entity has a record for its entry id
		// with checkstatus 1.
		if (isLoadForm && row > -1) {
			DynamicObject entryRowEntity = voucherEditView.getVoucherEditModel().getEntryRowEntity("entries", row);
			if (null != entryRowEntity) {
				QFBuilder qfBuilder = new QFBuilder();
				qfBuilder.add("voucherentry", QCP.equals, entryRowEntity.getPkValue());
				qfBuilder.add("checkstatus", QCP.equals, "1");
				boolean existsCheckedACNotice = QueryServiceHelper.exists("gl_acnotice", qfBuilder.toArray());
				boolean existsCheckedCFNotice = QueryServiceHelper.exists("gl_cfnotice", qfBuilder.toArray());
				return existsCheckedACNotice || existsCheckedCFNotice;
			}
		}
		return false;

	}

	protected final void showRelationView() {
		// Opens gl_vchralt_form embedded in the relation tab, passing the voucher id and the org
		// id as custom parameters.
		if (isLoadForm) {
			FormShowParameter form = new FormShowParameter();
			form.setFormId(GL_VCHRALT_FORM);
			form.getOpenStyle().setShowType(ShowType.InContainer);
			form.getOpenStyle().setTargetKey(RELATION_TAB);
			form.setCustomParam(PARAM_VCHID, this.voucherId);
			form.setCustomParam(PARAM_ORGID, voucherEditView.getValueGetter().getOrgId());
			voucherEditView.getVchFormView().showForm(form);
		}
	}
}
