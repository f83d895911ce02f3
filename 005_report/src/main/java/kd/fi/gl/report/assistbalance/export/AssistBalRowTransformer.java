/*
 * Passes each batch of rows through unchanged, except that on the last batch it appends one
 * grand-total row built from values stored in the chain context.
 */
package kd.fi.gl.report.assistbalance.export;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.assistbalance.AssistBalanceDSMeta;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.report.export.processor.AbstractBatchTransformer;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DateUtils;

public class AssistBalRowTransformer extends AbstractBatchTransformer<Row, Row> {

    public AssistBalRowTransformer(int batchSize) {
        super(batchSize);
    }

    @Override
    protected List<Row> process(List<Row> batchEntries) {
        //最后一批数据时追加合计行
        if(isLastBatchFlag()) {
            // The keys totalSubtotal, flexFieldNames, comAssistCount, qParam and nameCtrlDate must
            // be in the context when the last batch arrives. A missing comAssistCount fails when
            // it is unboxed.
            AssistBalanceSubtotal totalSubtotal = (AssistBalanceSubtotal) this.getOwnedChain().getContext().query("totalSubtotal");
            List<String> flexFieldNames= (List<String>) this.getOwnedChain().getContext().query("flexFieldNames");
            int comAssistCount=(int)this.getOwnedChain().getContext().query("comAssistCount");
            MulOrgQPRpt qParam=(MulOrgQPRpt) this.getOwnedChain().getContext().query("qParam");
            Date nameCtrlDate=(Date) this.getOwnedChain().getContext().query("nameCtrlDate");
            DataSet totalDataSet = DataSetHelper.buildDataSet(Collections.singletonList(totalSubtotal),
                    new AssistBalanceDSMeta(flexFieldNames.size(), qParam,comAssistCount).build(), Integer.MAX_VALUE, x -> SubtotalType.Total != x.getType());
            // Adds a namectrldate column whose value is derived from the name control date.
            totalDataSet = totalDataSet.addField(DateUtils.getYearMonthDayFuncStr(nameCtrlDate), "namectrldate");
            // Only the first row of the total dataset is taken. It is added to the incoming list,
            // so that list must be modifiable.
            batchEntries.add(totalDataSet.next());
        }
        return batchEntries;
    }
}
