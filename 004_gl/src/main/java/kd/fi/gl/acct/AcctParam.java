/*
 * Holds a list of detail account parameters, given through the constructor or the setter.
 */
package kd.fi.gl.acct;

import java.util.List;

import kd.fi.gl.acct.param.DetailAcctParam;

/**
 * 存放叶子科目参数
 */
public class AcctParam {
    /**
     * Stays null when the no-argument constructor is used until the setter is called.
     */
    private List<DetailAcctParam> detailAcctPatams;

    public AcctParam() {

    }
    public AcctParam(List<DetailAcctParam> leafAcctPatams) {
        this.detailAcctPatams = leafAcctPatams;
    }

    public List<DetailAcctParam> getDetailAcctPatams() {
        return detailAcctPatams;
    }

    public void setDetailAcctPatams(List<DetailAcctParam> detailAcctPatams) {
        this.detailAcctPatams = detailAcctPatams;
    }
}
