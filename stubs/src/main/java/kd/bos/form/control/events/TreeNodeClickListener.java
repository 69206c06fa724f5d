// Stand-in for the host platform's API: listens to tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);

    void treeNodeDoubleClick(TreeNodeEvent e);
}
