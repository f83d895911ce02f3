/*
 * Base for ending-process constant classes, each reporting its account entries and account column.
 */
package kd.fi.gl.finalprocess.constant;

import java.util.Set;

import kd.fi.gl.constant.Constant;

public abstract class EndingProcessConstant extends Constant {

    public abstract Set<String> getAccountEntryKeySet();

    public abstract String getAccountColumnKey(String entryKey);
}
