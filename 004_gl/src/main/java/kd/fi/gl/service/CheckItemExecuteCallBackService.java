package kd.fi.gl.service;

/**
 * The CheckItemExecuteCallBackService service the general ledger offers to other applications (implemented by CheckItemExecuteCallBackServiceImpl).
 */
public interface CheckItemExecuteCallBackService {

    String executeCheckItems(String param);
}
