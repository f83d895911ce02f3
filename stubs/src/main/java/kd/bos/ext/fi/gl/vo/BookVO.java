// Stand-in for the host platform: BookVO, written from its callers.
package kd.bos.ext.fi.gl.vo;

public class BookVO {
}
