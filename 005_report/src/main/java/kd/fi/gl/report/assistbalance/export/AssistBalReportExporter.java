/*
 * Exports all assist balance rows in batches and returns the shared context that holds the export
 * results. One query loads every balance row. Rows are copied into a list and cut into batches of
 * at least the configured limit, but a cut only happens where the assist values change, so rows
 * with equal assist values stay in one batch. Each batch goes through batchCalExportBalance and
 * then into a chain of a row transformer followed by an Excel writer. The last batch is flagged so
 * that the chain can append the grand total.
 */
package kd.fi.gl.report.assistbalance.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.fi.bd.model.Context;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.report.assistbalance.AssistBalQueryRpt;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.processor.BatchProcessorChain;
import kd.fi.gl.report.export.processor.ReportExcelTransformer;

public class AssistBalReportExporter {


    private static final Log logger = LogFactory.getLog(AssistBalReportExporter.class);
    /**
     * @param reportQueryParam 查询参数
     * @param reportList       列表控件
     * @param exportOption     导出参数设置
     */
    public static Context exportAssistBal(ReportQueryParam reportQueryParam, ReportList reportList, ExportOption exportOption) {
        long t = System.currentTimeMillis();
        // 创建报表查询服务对象
        AssistBalQueryRpt rpt = new AssistBalQueryRpt();
        try {
            BatchProcessorChain<Row, Void> processorChain = new BatchProcessorChain.Builder(exportOption,
                    null, new AssistBalRowTransformer(2000))
                    .appendLast(new ReportExcelTransformer(reportList, 2000))
                    .build();
        // The batch threshold comes from a system property, with a default of 100000.
        int limit=Integer.parseInt(AppHelper.getSystemProperty("fi.gl.report.assistbal.batchlimit", "100000"));
        long t1=System.currentTimeMillis();
        DataSet exportAllDs=rpt.queryExportBalance(reportQueryParam,processorChain.getContext());
        // The query fills flexFieldNames in the chain context, and the loop below needs this value
        // to be non-null.
        List<String> flexFields = (List<String>) processorChain.getContext().query("flexFieldNames");
        logger.info("assistbal_exportall query all balance dataSet cost:{}ms",System.currentTimeMillis()-t1);
        int currentBatch =0;
        List<Row> currentBatchList=new ArrayList<>(limit);
        Object[] preAssistArray=new Object[flexFields.size()];
        AssistBalConverter datasetRowTypeConverter=new AssistBalConverter();
        processorChain.setDatasetRowTypeConverter(datasetRowTypeConverter);
        RowMeta rmp=exportAllDs.getRowMeta();
        while(exportAllDs.hasNext()){
            Row row=exportAllDs.next();
            Object[] rowAssistArray=new Object[flexFields.size()];
            for(int i=0;i<flexFields.size();i++) {
                rowAssistArray[i] = row.get(flexFields.get(i));
            }
            //已到最大条数且辅助核算发生变化时，先处理当前批次
            if(currentBatchList.size()>=limit && !Arrays.equals(preAssistArray, rowAssistArray)){
            long t2=System.currentTimeMillis();
            processorChain.registerContext("finalDataSetBatch",false);
            DataSet finalDataSet = rpt.batchCalExportBalance(reportQueryParam,processorChain.getContext(),currentBatchList);
            //重置给下次数据处理使用
            processorChain.getProcessors().forEach(p->{p.reset();});
            RowMeta rowMeta=(RowMeta) processorChain.getContextProp("rowMeta");
            // 首次注册RowMeta
            if (Objects.isNull(rowMeta)) {
                processorChain.registerRowMeta(finalDataSet.getRowMeta());
            }
            processorChain.feed(finalDataSet);
            logger.info("assistbal_exportall dataSet{},batchSize:{} cost:{}ms",++currentBatch,currentBatchList.size(),System.currentTimeMillis()-t2);
            currentBatchList.clear();
            }
            // The dataset row is copied into its own array row because the list outlives the
            // cursor position.
            currentBatchList.add(datasetRowTypeConverter.convertTo(rmp,row));
            preAssistArray=rowAssistArray;
        }
        long t3=System.currentTimeMillis();
        // The rows left after the loop, possibly none, form the final batch. Marking it as final
        // lets the chain finish its output, and the row transformer then appends the total row.
        processorChain.registerContext("finalDataSetBatch",true);
        DataSet finalDataSet = rpt.batchCalExportBalance(reportQueryParam,processorChain.getContext(),currentBatchList);
        //重置给下次数据处理使用
        processorChain.getProcessors().forEach(p->{p.reset();});
        RowMeta rowMeta=(RowMeta) processorChain.getContextProp("rowMeta");
        // 首次注册RowMeta
        if (Objects.isNull(rowMeta)) {
            processorChain.registerRowMeta(finalDataSet.getRowMeta());
        }
        processorChain.setFinalDataSetFlag(true);
        processorChain.feed(finalDataSet);
        logger.info("assistbal_exportall dataSet{},batchSize:{} cost:{}ms",++currentBatch,currentBatchList.size(),System.currentTimeMillis()-t3);
        logger.info("assistbal_exportall total cost:{}ms",System.currentTimeMillis()-t);
        return processorChain.getContext();
        } catch (Throwable e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }

    }

}
