// Stand-in for the host platform: BookRegisterInfo, written from its callers.
package kd.bos.ext.fi.gl.closeperiod;

public class BookRegisterInfo {
}
