// Stand-in for the host platform: Tab, written from its callers.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;
    public String getCurrentTab() { return currentTab; }
    /** Selects a tab: the tab select listeners are told. */
    public void selectTab(String tabKey) { currentTab = tabKey; for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) l.tabSelected(new kd.bos.form.control.events.TabSelectEvent(this, tabKey)); }
    public void addTabSelectListener(TabSelectListener l) { tabSelectListeners.add(l); }
}
