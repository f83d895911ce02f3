/*
 * Locates the org and assist columns in the subledger row meta and rebuilds the inherited grouping
 * and ordering so that org, then the assist columns, then the account lead both. The constructor
 * must call initIndex before initOrderIndex, because the latter reads orgIndex and
 * assistValIndexes.
 */
package kd.fi.gl.report.auxi;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.fi.gl.report.subledger.SubLedgerOutPutIndex;

public class AuxSubLedgerOutPutIndex extends SubLedgerOutPutIndex {

    private List<String> assistValCols;
    private int orgIndex;
    private int[] assistValIndexes;

    public AuxSubLedgerOutPutIndex(AuxSubLedgerReportQuery reportQuery, List<String> assistValCols){
        super(reportQuery);
        this.assistValCols = assistValCols;
        initIndex();
        initOrderIndex();
    }
    //组织排在最前，排序方式为1
    private void initOrderIndex() {
        // Each entry joins a column index and its sort mode with '|'; the linked set keeps
        // insertion order and drops exact duplicates.
        Set<String> defList= new LinkedHashSet<>(4);
        defList.add(orgIndex + "|1");
        for (int index : assistValIndexes) {
            defList.add(index+ "|-1");
        }
        defList.add(super.getAccountIndex() + "|1");
        int[] grpIndexes = super.getGrpIndexes();
        Set<String> grpList = new LinkedHashSet<>(defList);
        for (int grpIndex : grpIndexes) {
            //组织已在前面加入，跳过以免重复
            if (getOrgIndex() != grpIndex) {
                grpList.add(grpIndex + "|1");
            }
        }

        // e.g. org 0, assist columns [3, 4], account 1 and inherited groups [0, 1, 2] give [0, 3,
        // 4, 1, 2], because 0 is skipped and 1|1 is already present.
        super.setGrpIndexes(grpList.stream().mapToInt(x -> Integer.parseInt(x.split("\\|")[0])).toArray());

        List<String> orderIndexes = super.getOrderIndexes();
        // The first inherited order entry is dropped, and the default entries are put in front of
        // the rest.
        orderIndexes.remove(0);
        List<String> orderList = new LinkedList<>(defList);
        for (String orderIndex : orderIndexes) {
            orderList.add(orderIndex);
        }
        super.setOrderIndexes(orderList);
    }


    private void initIndex(){
        RowMeta rowMeta = super.getRowMeta();
        orgIndex = rowMeta.getFieldIndex("org");
        int assSize = assistValCols.size();
        assistValIndexes = new int[assSize];
        for(int i = 0; i< assSize; i++){
            assistValIndexes[i] = rowMeta.getFieldIndex(assistValCols.get(i));
        }
    }

    public List<String> getAssistValCols() {
        return assistValCols;
    }

    @Override
    public int getOrgIndex() {
        return orgIndex;
    }

    public int[] getAssistValIndexes() {
        return assistValIndexes;
    }
}
