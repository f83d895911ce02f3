package kd.fi.gl.service;

import java.util.List;
import java.util.Map;

/**
 * The AccountingSysService service the general ledger offers to other applications (implemented by AccountingSysServiceImpl).
 */
public interface AccountingSysService {

    Map<String, Object> checkBizOrgsIsAcrossLegal(List<Long> orgIds);
}
