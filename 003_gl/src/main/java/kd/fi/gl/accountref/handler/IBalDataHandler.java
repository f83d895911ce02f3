package kd.fi.gl.accountref.handler;

import kd.fi.gl.accountref.constant.SingleAccountRefContext;

/**
 * One step of an account-version balance transfer (or its reversal); the steps of a chain share the
 * context and run in order until one closes it.
 */
public interface IBalDataHandler {

    void handle(SingleAccountRefContext context);
}
