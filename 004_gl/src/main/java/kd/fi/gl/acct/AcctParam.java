package kd.fi.gl.acct;

import java.util.List;

/**
 * 存放叶子科目参数
 */
public class AcctParam {
    private List<DetailAcctPatam> detailAcctPatams;

    public AcctParam() {

    }
    /**
     * The given list is stored as is, so later changes to it show through the getter.
     */
    public AcctParam(List<DetailAcctPatam> leafAcctPatams) {
        this.detailAcctPatams = leafAcctPatams;
    }

    public List<DetailAcctPatam> getDetailAcctPatams() {
        return detailAcctPatams;
    }

    public void setDetailAcctPatams(List<DetailAcctPatam> detailAcctPatams) {
        this.detailAcctPatams = detailAcctPatams;
    }
}
