// Stand-in for the host platform's API: listens to detail views of reference values.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent evt);
}
