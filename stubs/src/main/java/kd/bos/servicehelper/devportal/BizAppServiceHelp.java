// Stand-in for the host platform: BizAppServiceHelp, written from its callers.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
}
