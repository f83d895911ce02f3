/*
 * Wires the voucher edit form into the code-rule plugin, but only for the save and submitvoucher
 * operations. Before each operation, a Submit may first drop a recycled voucher number from the
 * page cache. Control then passes to the base class, so it sees the cache after that cleanup.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.opplugin.pagecache.RecycleCache;
import kd.bos.entity.operate.Submit;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.CodeRulePlugin;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

/**
 * @description: 凭证编辑 编码规则处理
 */
public class VoucherEditCodeRule extends CodeRulePlugin {

	private VoucherEditView voucherEditView;

	/**
	 * Accepts only the save and submitvoucher operation keys.
	 */
	@Override
	protected boolean validateOperateKey(String operateKey) {
		return "save".equals(operateKey) || "submitvoucher".equals(operateKey);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The reset must run before super, so the base class reads a page cache that no longer
		// holds the dropped recycled number.
		resetRecycleNumberOnSubmit(args);
		super.beforeDoOperation(args);
	}

	/**
	 * Removes the cached recycled number only when all of these hold: the source is a Submit, a
	 * number is cached for this voucher id, the voucher status is not B, and the org's code rule
	 * for status B exists and is not for all statuses. In every other case the cache is left as it
	 * is.
	 */
	private void resetRecycleNumberOnSubmit(BeforeDoOperationEventArgs args) {
		if (!(args.getSource() instanceof Submit)) {
			return;
		}
		VoucherEditValueGetter valueGetter = getVoucherEditView().getValueGetter();
		RecycleCache recycleCache = new RecycleCache(getPageCache(), getClassName());
		String recycleCacheKey = recycleCache.getPagecacheKeyRecycleNumberForChangeProperty(valueGetter.getId());
		String recycleNumber = getPageCache().get(recycleCacheKey);
		if (StringUtils.isEmpty(recycleNumber)) {
			return;
		}
		if ("B".equals(valueGetter.getStatus())) {
			return;
		}
		CodeRuleInfo codeRuleInfo = VoucherNumberUtils.getCodeRuleInfo(valueGetter.getOrgId(), "B");
		if (codeRuleInfo != null && !VoucherNumberUtils.isForAllStatus(codeRuleInfo)) {
			getPageCache().remove(recycleCacheKey);
		}
	}

	/**
	 * Created lazily and reused for the life of this plugin instance.
	 */
	private VoucherEditView getVoucherEditView() {
		if (null == voucherEditView) {
			voucherEditView = new VoucherEditView(getView(), getModel(), getPageCache());
		}
		return voucherEditView;
	}
}
