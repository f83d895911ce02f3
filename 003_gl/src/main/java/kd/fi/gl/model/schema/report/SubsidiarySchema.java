/*
 * Report schema for entity "gl_rpt_subsidiaryledger". It adds keys that carry export,
 * voucher-filter, opening-balance and detail-row parameters, plus base currency, assist type and
 * sum-by keys.
 */
package kd.fi.gl.model.schema.report;

import kd.fi.bd.model.schema.property.Prop;

public class SubsidiarySchema extends ReportFormSchema{

    /**
     * Created during class initialization, and the keys below read the entity set by this
     * constructor's super call.
     */
    public static final SubsidiarySchema schema = new SubsidiarySchema();

    public final Prop Key_isExport = new Prop(entity, "isExport"); // 为true时表示为导出数据
	public final Prop Key_vchFilterStr = new Prop(entity, "voucher_filters"); // 凭证过滤条件
	public final Prop Key_hgIDs = new Prop(entity, "begin_balance_hg_filters"); // 包含期初余额的分组ID集合
	public final Prop Key_beginBalanceCacheID = new Prop(entity, "begin_balance_param_filters"); // 期初余额计算缓存ID
	public final Prop Key_detailRowMeta = new Prop(entity, "detail_row_meta"); // 明细报表元数据
	public final Prop Key_baseCurrencyID =new Prop(entity, "base_currency_id");
	public final Prop Key_assTypeSel = new Prop(entity, "assTypeSel");
	public final Prop Key_sumBy = new Prop(entity, "sumBy");
    
    public SubsidiarySchema() {
        super("gl_rpt_subsidiaryledger");
    }
	
}
