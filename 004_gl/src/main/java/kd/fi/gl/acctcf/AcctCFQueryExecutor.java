package kd.fi.gl.acctcf;

/**
 * 现金流量取数执行者: answers an ACCTCF fetch request (JSON) with the cash flow amounts of its formulas.
 */
public interface AcctCFQueryExecutor {

    /** A new executor per call, parsing with AcctCFParseAction; nothing is shared. */
    static AcctCFQueryExecutor getInstance() {
        return param -> new AcctCFParseAction().parseParam(param);
    }

    String getCashflow(String param);
}
