/*
 * Carries the list of DetailAcctParam entries for one request. The list is stored and returned as
 * given, and it is null after the no-argument constructor.
 */
package kd.fi.gl.acct.param;

import java.util.List;

/**
 * 勾稽取数接口参数
 */
public class AcctParam {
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
