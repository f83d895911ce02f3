// Stand-in for the host platform: AbstractBasePlugIn, written from its callers.
package kd.bos.base;

public class AbstractBasePlugIn {
}
