// Stand-in for the host platform: BookDAOFactory, written from its callers.
package kd.bos.ext.fi.gl.dao;

public class BookDAOFactory {
}
