// Stand-in for the host platform: BookRegisterService, written from its callers.
package kd.bos.ext.fi.gl.closeperiod;

public class BookRegisterService {
}
