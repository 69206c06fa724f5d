// Stand-in for the host platform's API: an entry grid; hyperLinkClick is the user's action.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** Stand-in extra: the user clicks the hyperlink of a field in a row. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        hyperListeners.forEach(l -> l.hyperLinkClick(e));
    }
}
