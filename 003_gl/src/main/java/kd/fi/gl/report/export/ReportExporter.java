/*
 * Exports the subsidiary ledger for several organizations through one processing chain. It
 * resolves account books and the account-name field, then keeps a lazy dataset supplier for each
 * organization whose book starts no later than the end period. The chain runs voucher conversion,
 * balance-row transformation and Excel output. Organizations are fed one at a time in HashMap
 * iteration order, not the order of orgIds. For each one, the shared ExportOption and progress are
 * updated, the processors are reset, the row meta is registered once, and the last organization is
 * flagged before the chain context is returned.
 */
package kd.fi.gl.report.export;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.fi.bd.model.Context;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.export.convert.VoucherConverter;
import kd.fi.gl.report.export.processor.BalanceRowTransformer;
import kd.fi.gl.report.export.processor.BatchProcessorChain;
import kd.fi.gl.report.export.processor.ReportExcelTransformer;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.vo.ReportFieldSettingVo;

/**
 * 总账相关报表 数据集构造与初始化辅助类
 */
public class ReportExporter {

    private static final Log             logger            = LogFactory.getLog(ReportExporter.class);

    public static Context exportSubsidiary(FilterInfo filterInfo, ReportList reportList, Long[] orgIds, ExportOption exportOption) {
        long tick = System.currentTimeMillis();
        // Duplicate ids in orgIds collapse here. In the map built below, a repeated id only
        // overwrites its own entry, so each organization is exported once.
        Set<Long> orgIdSet = Arrays.stream(orgIds).collect(Collectors.toSet());
        Map<String, Map> orgAccountbookMap = SubsidiaryReportDatasetBuilder.initOrgAccountbookMap(orgIdSet, filterInfo.getLong("booktype"));

        long parentOrg = AccSysUtil.getParentOrgByChildre(Arrays.asList(orgIds));
        String accountNameField = GLUtil.getAcctNameBySysParam(parentOrg);

        Map<Long, Supplier<DataSet>> orgExportDataSetMap = new HashMap<>(8);
        for (Long orgId : orgIds) {
            AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(orgId, filterInfo.getLong("booktype"));
            // Organizations with no account book, or whose book starts after the end period, get
            // no supplier and are not exported.
            if (null != accountBook && accountBook.getStartPeriodId() <= filterInfo.getLong("endperiod")){
                // fi.gl.subsidiary.multi.accountbook.list.noselect 过滤账簿开始年期<=结束年期
                Supplier<DataSet> dataSetSupplier = () -> SubsidiaryReportDatasetBuilder.buildVoucherSource(filterInfo, orgId, exportOption, accountNameField);
                // Storing a supplier defers building each voucher source until the loop reaches
                // that organization.
                orgExportDataSetMap.put(orgId, dataSetSupplier);
            }
        }
        BatchProcessorChain<SubsidiaryRow, Void> chain = new BatchProcessorChain.Builder<>(exportOption,
                new VoucherConverter(), new BalanceRowTransformer(1000))
                .appendLast(new ReportExcelTransformer(reportList, 1000, filterInfo))
                .build();
        // Context initialization happens before any context property is read and before any feed.
        chain.initContext(filterInfo, orgIdSet, accountNameField, orgAccountbookMap);
        logger.info("subsidiary_multiorg init chain context cost:{}ms", (System.currentTimeMillis() - tick));
        // seq counts visited entries from 1, so it equals the map size only on the final entry.
        int seq = 1;
        Map<Long, String> orgnameMap = (Map<Long, String>) chain.getContextProp("orgnameMap");
        Iterator<Map.Entry<Long, Supplier<DataSet>>> iterator = orgExportDataSetMap.entrySet().iterator();
        // 获取用户配置的自定义凭证字段
        List<ReportFieldSettingVo> cusFieldSettingVos = ReportFieldSettingUtil.getDisplayFieldConfigList("gl_rpt_subsidiaryledger");
        // Registered before the loop, so every organization's feed sees the same custom field
        // list.
        chain.registerContext("cusVoucherFields", cusFieldSettingVos);
        while (iterator.hasNext()) {
            long singleTick = System.currentTimeMillis();
            Map.Entry<Long, Supplier<DataSet>> next = iterator.next();
            Long orgId = next.getKey();
            exportOption.setOrgId(orgId);
            exportOption.setOrgName(orgnameMap.get(orgId));
            exportOption.setConditionOrgName(orgnameMap.get(orgId));
            // When not splitting, the condition name lists every name joined by ";", e.g. names A
            // and B give "A;B". An empty orgnameMap makes deleteCharAt(-1) throw
            // StringIndexOutOfBoundsException.
            if (!exportOption.isSplitByOrg()) {
                StringBuilder orgNameBuilder = new StringBuilder();
                orgnameMap.values().forEach(x -> orgNameBuilder.append(x).append(";"));
                orgNameBuilder.deleteCharAt(orgNameBuilder.length() - 1);
                exportOption.setConditionOrgName(orgNameBuilder.toString());
            }

            // Progress is restarted at 0 of 100 for each organization, tagged with its name.
            Map<String, Object> progressCusData = new HashMap<>(8);
            progressCusData.put("complete", 0);
            progressCusData.put("total", 100);
            progressCusData.put("orgName", exportOption.getOrgName());
            exportOption.getExportProgress().feedbackCustData(progressCusData);
            exportOption.getExportProgress().feedbackProgress(100, 0);

            if (seq == orgExportDataSetMap.size()) {
                //mark the last dataset.
                chain.setFinalDataSetFlag(true);
            }

            // reset for new batch
            chain.getProcessors().forEach(processor -> processor.reset());

            // load dataset
            DataSet dataSet = next.getValue().get();
            logger.info("subsidiary_multiorg export init dataSet.orgId:{} cost:{}ms", orgId, (System.currentTimeMillis() - singleTick));

            //register rowMeta
            RowMeta cachedRowMeta = (RowMeta) chain.getContextProp("rowMeta");
            // The row meta is built only while the context has no "rowMeta" value, so the first
            // organization's meta, extended with custom fields, is used for every later
            // organization.
            if (Objects.isNull(cachedRowMeta)) {
                RowMeta rowMeta = dataSet.getRowMeta();
                // 有自定义字段，则重新构架元数据
                rowMeta = getNewRowMeta(cusFieldSettingVos, rowMeta);
                chain.registerRowMeta(rowMeta);
            }
            chain.feed(dataSet);
            logger.info("subsidiary_multiorg export feed finished.orgId:{} cost:{}ms", orgId, (System.currentTimeMillis() - singleTick));
            seq++;
        }
        logger.info("subsidiary_multiorg export total cost:{}ms", (System.currentTimeMillis() - tick));
        return chain.getContext();
    }

    /**
     * Returns the input unchanged when there are no custom settings. Otherwise the original fields
     * come first, followed by the custom ones. The LinkedHashSet keeps that order and drops any
     * custom Field equal to an existing one.
     */
    public static RowMeta getNewRowMeta(List<ReportFieldSettingVo> cusFieldSettingVos, RowMeta rowMeta) {
        if (cusFieldSettingVos.isEmpty()) {
            return rowMeta;
        }
        // 有自定义字段，则重新构架元数据
        Set<Field> fieldList = new LinkedHashSet<>();
        Field[] fields = rowMeta.getFields();
        fieldList.addAll(Arrays.asList(fields));
        fieldList.addAll(getCusVoucherFields(cusFieldSettingVos));
        rowMeta = new RowMeta(fieldList.toArray(new Field[0]));
        return rowMeta;
    }

    /**
     * For each setting, scans every gl_voucher field for a matching key. AmountProp maps to
     * BigDecimalType, DateTimeProp to DateType, and anything else to StringType. For example, a
     * setting naming an amount property yields a BigDecimal field of that name. Settings with no
     * match add nothing, and the output follows settings order.
     */
    public static List<Field> getCusVoucherFields(List<ReportFieldSettingVo> cusFieldSettingVos) {
        if (cusFieldSettingVos.isEmpty()) {
            return Collections.emptyList();
        }
        List<Field> fieldList = new LinkedList<>();
        MainEntityType voucherEntity = EntityMetadataCache.getDataEntityType("gl_voucher");
        for (ReportFieldSettingVo cusFieldSettingVo : cusFieldSettingVos) {
            for (Map.Entry<String, IDataEntityProperty> propMap : voucherEntity.getAllFields().entrySet()) {
                if (Objects.equals(cusFieldSettingVo.getField(), propMap.getKey())) {
                    IDataEntityProperty entityProperty = propMap.getValue();
                    DataType dataType = DataType.StringType;
                    if (entityProperty instanceof AmountProp) {
                        dataType = DataType.BigDecimalType;
                    } else if (entityProperty instanceof DateTimeProp) {
                        dataType = DataType.DateType;
                    }
                    fieldList.add(new Field(cusFieldSettingVo.getField(), dataType));
                }
            }
        }
        return fieldList;
    }

}
