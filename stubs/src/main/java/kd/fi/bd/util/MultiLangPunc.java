// Stand-in for the host platform (its other module, fi.bd): MultiLangPunc, written from its callers.
package kd.fi.bd.util;

public class MultiLangPunc {
}
