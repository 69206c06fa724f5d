// Stand-in for the host platform's API: a tree; clickNode, doubleClickNode and checkNode are the user's actions.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    /** The tree's state: the ids of the checked nodes, in the order they were checked. */
    public class TreeState {
        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }
    }

    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private boolean multi;
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    /** Stand-in extra: the nodes added, roots first. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void checkNodes(List<TreeNode> toCheck) {
        toCheck.forEach(n -> checked.add(n.getId()));
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** Stand-in extra: the user clicks a node. */
    public void clickNode(String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        clickListeners.forEach(l -> l.treeNodeClick(e));
    }

    /** Stand-in extra: the user double-clicks a node. */
    public void doubleClickNode(String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        clickListeners.forEach(l -> l.treeNodeDoubleClick(e));
    }

    /** Stand-in extra: the user ticks (or clears) a node's check box. */
    public void checkNode(String nodeId, boolean check) {
        if (check) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this);
        checkListeners.forEach(l -> l.treeNodeCheck(e));
    }
}
