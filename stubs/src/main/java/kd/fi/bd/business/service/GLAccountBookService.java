// Stand-in for the host platform (its other module, fi.bd): GLAccountBookService, written from its callers.
package kd.fi.bd.business.service;

public interface GLAccountBookService {
}
