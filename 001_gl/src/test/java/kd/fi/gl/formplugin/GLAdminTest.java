/*
 * Runs the admin form's execute operation with a class name typed into its class field. It checks
 * the message shown for a class that exists and for one that does not.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.FormHost;

/** Job 59: the admin form runs an upgrade service named in its "class" field. */
class GLAdminTest {
    /**
     * Each call opens a new host, so messages from earlier runs do not shift index 0 of getShown.
     */
    private static FormHost<GLAdmin> run(String className) {
        FormHost<GLAdmin> h = FormHost.of(GLAdmin.class, "gl_admin");
        h.open();
        h.model().setValue("class", className);
        h.view().invokeOperation("execute");
        return h;
    }

    @Test
    void executeRunsTheNamedServiceOrShowsTheError() {
        FormHost<GLAdmin> ok = run("kd.fi.gl.upgradeservice.NoticeDescUpgradeService");
        assertEquals("success: execute success", ok.view().getShown().get(0));

        FormHost<GLAdmin> missing = run("kd.fi.gl.upgradeservice.NoSuchUpgradeService");
        assertEquals("error: exception happens", missing.view().getShown().get(0));
        // On failure the resultinfo field holds text that names the class that could not be run.
        assertTrue(((String) missing.model().getValue("resultinfo")).contains("kd.fi.gl.upgradeservice.NoSuchUpgradeService"));
    }
}
