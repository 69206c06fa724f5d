// Stand-in for the host platform's API: a tree node checked or cleared.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    public TreeNodeCheckEvent(Object source) {
        super(source);
    }
}
