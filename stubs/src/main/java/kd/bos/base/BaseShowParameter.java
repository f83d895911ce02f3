// Stand-in for the host platform: BaseShowParameter, written from its callers.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Opens a base data form. */
public class BaseShowParameter extends BillShowParameter {
}
