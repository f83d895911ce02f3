// Stand-in for the host platform: SessionManager, written from its callers.
package kd.bos.mvc;

public class SessionManager {
}
