/*
 * Owns a linked pipeline of batch transformers and drives it from a row iterator. Each Row is
 * converted by the dataset row converter into the start stage's item type and passed on in
 * batches. The chain also holds the state its stages share: a Context of lookup data filled by
 * initContext and registerRowMeta, the export option, and an abort flag that any stage may raise.
 * A Builder links the stages, and build registers each one with the chain. Callers then fill the
 * context and call feed per dataset, setting the final-dataset flag before the last feed so the
 * stages get finished.
 */
package kd.fi.gl.report.export.processor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.fi.bd.model.Context;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;

@SuppressWarnings({"unchecked", "rawtypes"})
public class BatchProcessorChain<S, T> {

    private static final Log logger = LogFactory.getLog(BatchProcessorChain.class);

    // Converts every row in feed; it can be replaced after build.
    private IDatasetRowTypeConverter<S> datasetRowTypeConverter;
    private final IBatchTransformer<S, ?> startNode;
    // Every stage from the start onward, in link order, as registered by build.
    private final List<IBatchTransformer<S, ?>> processors = new LinkedList<>();

    private boolean isAbort;
    // While false, feed leaves each stage's buffered leftovers in place instead of calling
    // fireFinished, so further datasets can still be fed.
    private boolean finalDataSetFlag = false;

    private Context context;
    private ExportOption exportOption;

    public void setDatasetRowTypeConverter(IDatasetRowTypeConverter<S> datasetRowTypeConverter) {
        this.datasetRowTypeConverter = datasetRowTypeConverter;
    }

    // Links stages one after another; last tracks the tail, and appendLast sets it to null to mark
    // the chain as closed.
    @SuppressWarnings("rawtypes")
    public static class Builder<S, T> {
        private IDatasetRowTypeConverter<S> converter;
        private IBatchTransformer<S, ?> start;
        private IBatchTransformer<?, ?> last;
        private ExportOption exportOption;

        public Builder(ExportOption exportOption, IDatasetRowTypeConverter<S> converter, IBatchTransformer<S, ?> start) {
            this.exportOption = exportOption;
            this.converter = converter;
            this.start = start;
            this.last = start;
        }

        public Builder append(IBatchTransformer<?, ?> oneProcessor) {
            this.last.setNextProcessor(oneProcessor);
            this.last = oneProcessor;
            return this;
        }

        /**
         * A second appendLast call finds last null and throws; the T type parameter ties the final
         * stage's output type to the chain's.
         */
        public Builder appendLast(IBatchTransformer<?, T> oneProcessor) {
            if (null == this.last) {
                throw new KDBizException("Only one specific last processor would be specified.");
            }
            this.last.setNextProcessor(oneProcessor);
            this.last = null;
            return this;
        }

        /**
         * Refuses a chain not closed by appendLast, then follows next links from the start so each
         * stage gets this chain as owner and is registered in order.
         */
        public BatchProcessorChain build() {
            if (null != this.last) {
                throw new KDBizException("please use method: 'appendLast' to finish the process builder.");
            }
            BatchProcessorChain chain = new BatchProcessorChain<>(converter, this.start, exportOption);
            IBatchTransformer<?, ?> iterator = this.start;
            while (null != iterator) {
                iterator.setOwnedChain(chain);
                chain.registerProcessor(iterator);
                iterator = iterator.getNextProcessor();
            }
            return chain;
        }
    }

    private BatchProcessorChain(IDatasetRowTypeConverter<S> datasetRowTypeConverter, IBatchTransformer<S, ?> startProcessor, ExportOption exportOption) {
        this.datasetRowTypeConverter = datasetRowTypeConverter;
        startNode = startProcessor;
        // A new Context is created here, and feed passes it to the converter for every row.
        context = new Context();
        this.exportOption = exportOption;
    }

    public void registerProcessor(IBatchTransformer<S, ?> processor) {
        this.processors.add(processor);
    }

    public void registerContext(String prop, Object value) {
        this.context.registerContext(prop, value);
    }

    public Object getContextProp(String prop) {
        return context.query(prop);
    }

    public Context getContext() {
        return context;
    }

    public List<IBatchTransformer<S, ?>> getProcessors() {
        return this.processors;
    }

    public void feed(Iterator<Row> dataSet) {
        TimerFactory.Timer timer = (TimerFactory.Timer) this.getContext().query("timer");
        if (timer != null) {
            timer.time("feed source");
        }
        // try-with-resources closes the Algo context when feeding ends, including on error.
        try(AlgoContext context = Algo.newContext()) {
            int batchSize = startNode.getBatchSize();
            List<S> batch = new LinkedList<>();
            // Reading stops as soon as any stage has aborted the chain.
            while (dataSet.hasNext() && !isAbort) {
                Row row = dataSet.next();
                batch.add(this.datasetRowTypeConverter.convertTo(this.getContext(), row));
                if (batch.size() >= batchSize) {
                    if (timer != null) {
                        timer.time("### read and convert single batch");
                    }
                    // When a full batch also ends the rows, the start stage is told before work so
                    // it can mark its final batch.
                    if (!dataSet.hasNext()) {
                        this.startNode.setLastBatchFlag(true);
                    }
                    startNode.work(batch);
                    if (timer != null) {
                        timer.time("done work on single batch");
                    }
                    // AbstractBatchTransformer.work copies the items into its own buffer with
                    // addAll, so clearing this list does not empty that stage's buffer.
                    batch.clear();
                }
            }
            // The remaining rows, possibly none, are passed with the last-batch flag; even an
            // empty list lets the start stage forward its pending output.
            if (!isAbort) {
                this.startNode.setLastBatchFlag(true);
                startNode.work(batch);
                batch.clear();
                if (timer != null) {
                    timer.time("done work on last batch");
                }
            }
            if(isFinalDataSetFlag()) {
                startNode.fireFinished();
            }
        } catch (Exception e) {
            logger.error("batchProcessorChain feed failed.", e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
        }
    }

    // Registers, under fixed keys, the lookups the converters query. orgAccountbookMap must hold
    // the "orgCurLocal" and "orgBookStartPeriod" maps. Flex field names keep the order of the
    // filter's flex items, which sets the order of each row's flex tuple.
    public void initContext(FilterInfo filterInfo, Set<Long> orgIdSet,
                            String accountNameField,
                            Map<String, Map> orgAccountbookMap) {
        Map<Long, SubsidiaryPeriod> periodMap = SubsidiaryReportDatasetBuilder.initPeriodMap(filterInfo);

        List<FilterItemInfo> flexItems = filterInfo.getFlexFilterItems();
        List<String> flexFieldNames = new ArrayList<>(flexItems.size());
        for (FilterItemInfo filterItemInfo : flexItems) {
            flexFieldNames.add(filterItemInfo.getPropName());
        }
        Map<Long, Boolean> orgAccountdcMap = SubsidiaryReportDatasetBuilder.initOrgAccountdcMap(orgIdSet);
        Map<Long, String> orgnameMap = SubsidiaryReportDatasetBuilder.initOrgnameMap(orgIdSet);

        // Only the first map of this tuple is registered, as "vouchertypeMap".
        Tuple<Map<Long, String>, Map<Long, String>> vouchertypeMap = SubsidiaryReportDatasetBuilder.initVoucherTypeMap();

        Map<Long, Long> orgCurLocalMap = orgAccountbookMap.get("orgCurLocal");
        Map<Long, Long> orgBookStartPeriodMap = orgAccountbookMap.get("orgBookStartPeriod");

        registerContext("filterInfo", filterInfo);
        registerContext("flexFieldNames", flexFieldNames);
        registerContext("accountNameField", accountNameField);
        registerContext("periodMap", periodMap);
        registerContext("orgAccountdcMap", orgAccountdcMap);
        registerContext("orgnameMap", orgnameMap);
        registerContext("vouchertypeMap", vouchertypeMap.item1);
        registerContext("orgCurLocalMap", orgCurLocalMap);
        registerContext("orgBookStartPeriodMap", orgBookStartPeriodMap);
        registerContext("totalCount", 0);
    }

    // Maps each field name of the row meta to the index getFieldIndex reports, and registers both
    // the meta and that map in the context.
    public void registerRowMeta(RowMeta rowMeta){
        Map<String, Integer> colIndexMap = new HashMap<>(rowMeta.getFieldCount());
        Arrays.stream(rowMeta.getFieldNames()).forEach(x-> {
            Integer integer = colIndexMap.put(x, rowMeta.getFieldIndex(x));
        });
        registerContext("rowMeta", rowMeta);
        registerContext("colIndexMap", colIndexMap);
    }

    public boolean isAbort() {
        return isAbort;
    }

    // One-way: nothing in this class clears the flag once it is set.
    public void abort() {
        this.isAbort = true;
    }

    public ExportOption getExportOption() {
        return exportOption;
    }

    public boolean isFinalDataSetFlag() {
        return finalDataSetFlag;
    }

    public void setFinalDataSetFlag(boolean finalDataSetFlag) {
        this.finalDataSetFlag = finalDataSetFlag;
    }
}
