package kd.fi.gl.service;

import java.util.List;
import java.util.Map;

/**
 * The CommonAssistService service the general ledger offers to other applications (implemented by CommonAssistServiceImpl).
 */
public interface CommonAssistService {

    List<Map<String, Object>> getCommonAssist();
}
