/*
 * Overrides the inherited default locked UI keys with a new list holding radiofield1 and
 * radiofield2 on each call.
 */
package kd.fi.gl.formplugin.cashflow;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.formplugin.comassist.ComAssistImportPlugin;

public class CashFlowComAssistImportPlugin extends ComAssistImportPlugin {

    public List<String> getDefaultLockUIs(){
        List<String> lockUIs = new ArrayList<>(2);
        lockUIs.add("radiofield1");
        lockUIs.add("radiofield2");
        return lockUIs;
    }
}
