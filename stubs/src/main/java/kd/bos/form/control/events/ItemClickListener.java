// Stand-in for the host platform's API: listens to toolbar item clicks (no member is called by the project).
package kd.bos.form.control.events;

public interface ItemClickListener {
}
