// Stand-in for the host platform: IClientViewProxy, written from its callers.
package kd.bos.form;

public class IClientViewProxy {
}
