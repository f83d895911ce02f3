// Stand-in for the host platform (its other module, fi.bd): Application, written from its callers.
package kd.fi.bd.util;

/** An application and its resource modules (fi-<app>-common ...), used when loading localized texts. */
public abstract class Application {
    private final String app;

    protected Application(String app) {
        this.app = app;
    }

    private String module(String part) {
        return "fi-" + app + "-" + part;
    }

    public String commonModule() {
        return module("common");
    }

    public String formpluginModule() {
        return module("formplugin");
    }

    public String oppluginModule() {
        return module("opplugin");
    }

    public String businessModule() {
        return module("business");
    }

    public String reportModule() {
        return module("report");
    }

    public String mServiceModule() {
        return module("mservice");
    }

    public String serviceHelperModule() {
        return module("servicehelper");
    }

    public String webapiModule() {
        return module("webapi");
    }

    public String upgradeService() {
        return module("upgradeservice");
    }
}
