// Stand-in for the host platform: InteServiceHelper, written from its callers.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {
}
