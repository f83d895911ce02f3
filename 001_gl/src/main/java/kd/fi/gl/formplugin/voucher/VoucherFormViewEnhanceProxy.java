/*
 * Wraps a form view in a JDK dynamic proxy that records each setEnable call in a state recorder
 * before passing it on to the real view; all other calls go straight through.
 */
package kd.fi.gl.formplugin.voucher;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import kd.bos.form.IFormView;
import kd.bos.logging.LogFactory;

public class VoucherFormViewEnhanceProxy implements InvocationHandler {
    private final IFormView originView;
    private final VoucherEditControlStateRecoder stateRecoder;

    /**
     * The proxy is created through the thread's context class loader and exposes only the
     * IFormView interface.
     */
    protected static IFormView getProxy(IFormView formView, VoucherEditControlStateRecoder stateRecoder) {
        return (IFormView) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                new Class[]{IFormView.class}, new VoucherFormViewEnhanceProxy(formView, stateRecoder));
    }

    private VoucherFormViewEnhanceProxy(IFormView originView, VoucherEditControlStateRecoder stateRecoder) {
        this.originView = originView;
        this.stateRecoder = stateRecoder;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            if (!method.getName().equals("setEnable")) {
                return method.invoke(originView, args);
            } else if (args.length == 2) {//Head field setting
                stateRecoder.recordHeadState((Boolean) args[0], (String[]) args[1]);
            } else {//Entry field setting
                stateRecoder.recordEntryState((Boolean) args[0], (Integer) args[1], (String[]) args[2]);
            }
        } catch (Exception e) {//If the interception fails, it will not affect the normal logic. We only log the error.
            LogFactory.getLog(getClass()).warn(e);
        }
        return method.invoke(originView, args);
    }
}
