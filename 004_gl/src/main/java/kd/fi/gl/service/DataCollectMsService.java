package kd.fi.gl.service;

import java.io.IOException;

/**
 * The DataCollectMsService service the general ledger offers to other applications (implemented by DataCollectMsServiceImpl).
 */
public interface DataCollectMsService {

    String getFormulaDef() throws IOException;

    String getLinkParam(String formula);
}
