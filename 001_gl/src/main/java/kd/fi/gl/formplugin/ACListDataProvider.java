/*
 * Supplies the list data for account-check notices: both notice-to-voucher field mappings come
 * unchanged from the parent provider, and the only value set here is the relation log entity name
 * "gl_acnotice_relation".
 */
package kd.fi.gl.formplugin;

import java.util.List;
import java.util.Map;

/**
 * 对账通知单的数据获取及提单编号和凭证编号映射关系
 */
public class ACListDataProvider extends AbstractNoticeListDataProvider {
	@Override
	public Map<String, List<String>> getNoticeVoucherFieldMapping() {
		Map<String, List<String>> noticeVoucherFieldMapping = super.getNoticeVoucherFieldMapping();
        return noticeVoucherFieldMapping;
	}

	@Override
	public Map<String, List<String>> getOpNoticeVoucherFieldMapping() {
		Map<String, List<String>> opNoticeVoucherFieldMapping = super.getOpNoticeVoucherFieldMapping();
        return opNoticeVoucherFieldMapping;
	}

	@Override
	protected final String getLogEntityName() {
		return "gl_acnotice_relation";
	}
}
