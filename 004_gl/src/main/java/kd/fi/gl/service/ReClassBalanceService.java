package kd.fi.gl.service;

import java.io.IOException;
import java.text.ParseException;

/**
 * The ReClassBalanceService service the general ledger offers to other applications (implemented by ReClassBalanceServiceImpl).
 */
public interface ReClassBalanceService {

    String getBalance(String formulaName, String acctStr);

    String getFormulaDef() throws ParseException, IOException;

    String dipatchCal(String formulaName, String param);

    String dispatchBatchCal(String formulaName, String param);
}
