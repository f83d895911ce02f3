/*
 * Singleton application descriptor for the "gl" app. FlexValueReader uses
 * GLApp.instance.commonModule() as the module for resource-string lookups. Every override simply
 * returns the Application result unchanged.
 */
package kd.fi.gl.util;

import kd.fi.bd.util.Application;

public class GLApp extends Application {

    public static final GLApp instance = new GLApp();

    /**
     * Private, so the static instance is the only one that can exist.
     */
    private GLApp() {
        super("gl");
    }

    @Override
    public String commonModule() {
        return super.commonModule();
    }

    @Override
    public String formpluginModule() {
        return super.formpluginModule();
    }

    @Override
    public String oppluginModule() {
        return super.oppluginModule();
    }

    @Override
    public String businessModule() {
        return super.businessModule();
    }

    @Override
    public String reportModule() {
        return super.reportModule();
    }

    @Override
    public String mServiceModule() {
        return super.mServiceModule();
    }

    @Override
    public String serviceHelperModule() {
        return super.serviceHelperModule();
    }

    @Override
    public String webapiModule() {
        return super.webapiModule();
    }

    @Override
    public String upgradeService() {
        return super.upgradeService();
    }
}
