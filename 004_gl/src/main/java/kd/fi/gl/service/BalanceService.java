package kd.fi.gl.service;

/**
 * The BalanceService service the general ledger offers to other applications (implemented by BalanceServiceImpl).
 */
public interface BalanceService {

    String getBalance(String param);
}
