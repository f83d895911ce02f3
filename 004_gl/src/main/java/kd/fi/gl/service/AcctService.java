package kd.fi.gl.service;

import java.io.IOException;
import java.text.ParseException;

/**
 * The AcctService service the general ledger offers to other applications (implemented by AcctServiceImpl).
 */
public interface AcctService {

    String getFormulaDef() throws ParseException, IOException;
}
