package kd.fi.gl.acctfloat;

/**
 * AcctFloat query executor
 * 取数执行者接口
 */
public interface AcctQueryExecutor {

    /**
     * Get AcctFloatQueryServiceImpl instance
     *
     * @return
     */
    static AcctQueryExecutor getInstance() {
        // Each call builds a new instance; nothing is cached or shared.
        return new AcctFloatQueryServiceImpl();
    }

    /**
     * Execute acct query
     *
     * @param param
     * @return balance result
     */
    String getBalance(String param);
}
