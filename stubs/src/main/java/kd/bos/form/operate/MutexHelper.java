// Stand-in for the host platform: MutexHelper, written from its callers.
package kd.bos.form.operate;

public class MutexHelper {
}
