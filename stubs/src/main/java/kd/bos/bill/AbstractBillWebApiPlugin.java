// Stand-in for the host platform: AbstractBillWebApiPlugin, written from its callers.
package kd.bos.bill;

/** Base of web API plug-ins: the host calls doCustomService with the request's parameters. */
public abstract class AbstractBillWebApiPlugin implements IBillWebApiPlugin {
}
