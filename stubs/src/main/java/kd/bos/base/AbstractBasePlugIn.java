// Stand-in for the host platform: AbstractBasePlugIn, written from its callers.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/** The form plug-in of a base data form. */
public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
