// Stand-in for the host platform's API: a tab container; selectTab is the user's action.
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Tab extends Control {
    private String currentTab;

    public Tab(String key, IFormView view, String currentTab) {
        super(key, view);
        this.currentTab = currentTab;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Stand-in extra: the user switches to a tab page. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
    }
}
