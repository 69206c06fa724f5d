// Stand-in for the host platform's API: listens to a list's filter event.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
