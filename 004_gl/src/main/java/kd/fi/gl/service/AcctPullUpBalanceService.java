package kd.fi.gl.service;

/**
 * The AcctPullUpBalanceService service the general ledger offers to other applications (implemented by AcctPullUpBalanceServiceImpl).
 */
public interface AcctPullUpBalanceService {

    String update(String param);
}
