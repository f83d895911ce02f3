// Stand-in for the host platform: ISVServiceHelper, written from its callers.
package kd.bos.servicehelper;

/** The developer (ISV) this installation belongs to. */
public class ISVServiceHelper {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("standin.isv", "isv"));
    }

    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
