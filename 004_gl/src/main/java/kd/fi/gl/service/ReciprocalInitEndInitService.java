package kd.fi.gl.service;

/**
 * The ReciprocalInitEndInitService service the general ledger offers to other applications (implemented by ReciprocalInitEndInitServiceImpl).
 */
public interface ReciprocalInitEndInitService {

    String getAcctCurrentData(String jsonData);

    String initCurrentBalance(String jsonData);

    String unInitCurrentBalance(String jsonData);
}
