// Stand-in for the host platform: OperationContext, written from its callers.
package kd.bos.context;

/** The form and operation method a request runs for, per thread; null when none was set. */
public class OperationContext {
    private static final InheritableThreadLocal<OperationContext> CURRENT = new InheritableThreadLocal<>();

    private String formName;
    private String opMethod;

    public OperationContext(String formName, String opMethod) {
        this.formName = formName;
        this.opMethod = opMethod;
    }

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext oc) {
        CURRENT.set(oc);
    }

    public String getFormName() {
        return formName;
    }

    public String getOpMethod() {
        return opMethod;
    }

    /** For an operation, its method is the operation key. */
    public String getOperationKey() {
        return opMethod;
    }
}
