// Stand-in for the host platform: FormatRMB, written from its callers.
package com.kingdee.bos.ctrl.common.currency;

public class FormatRMB {
}
