package kd.fi.gl.service;

import java.util.List;
import java.util.Map;

/**
 * The GLAccountBookService service the general ledger offers to other applications (implemented by GLAccountBookServiceImpl).
 */
public interface GLAccountBookService {

    boolean isAccountBookClose(String org, String bookType, String year, String period);

    Map<String,Boolean> isAccountBookCloseBatch(List<String> orgs,String bookType, String year, String period);
}
