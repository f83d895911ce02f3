// Stand-in for the host platform: Variant, written from its callers.
package com.kingdee.bos.ctrl.common.variant;

public class Variant {
}
