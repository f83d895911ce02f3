// Stand-in for the host platform: BookRegisterService, written from its callers.
package kd.bos.ext.fi.gl.closeperiod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The applications that registered their books with the close center (configuration: register them here). */
public class BookRegisterService {
    private static final Map<String, BookRegisterInfo> REGISTERED = new ConcurrentHashMap<>();

    public static void register(BookRegisterInfo info) {
        REGISTERED.put(info.getBizApp(), info);
    }

    public static BookRegisterInfo queryByBizApp(String bizApp) {
        return REGISTERED.get(bizApp);
    }

    public static List<BookRegisterInfo> queryAll() {
        return new ArrayList<>(REGISTERED.values());
    }

    /** Whether the application keeps its books on orgs (it has no book entity). */
    public static boolean isBookOnOrg(String bizApp) {
        BookRegisterInfo info = REGISTERED.get(bizApp);
        return info != null && (info.getBookEntityId() == null || info.getBookEntityId().isEmpty());
    }
}
