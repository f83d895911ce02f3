// Stand-in for the host platform: AssGrpDefaultVal, written from its callers.
package kd.bos.ext.fi.accountref;

public class AssGrpDefaultVal {
}
