/*
 * Runs a field picker dialog that shows a tree of fields passed in as JSON by the caller. Node ids
 * are rewritten on load so each carries its text, and the picked ids are kept in the page cache as
 * one comma-joined string. In single mode a click records one node; in multi mode the checked
 * nodes are recorded. OK checks the picks against the allowed node kind and returns the id string
 * to the parent, while cancel only closes; without tree JSON only a placeholder root is shown.
 */
package kd.tmc.fbp.formplugin.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 选择单据列表字段
 */
public class TmcSelectFieldListPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {
	public static final String FormId_SelectField = "tmc_selectfield";
	public static final String CustParamKey_TreeNodes = "treenodes";
	public static final String CustParamKey_IsMulti = "ismulti";
	public static final String CustParamKey_SelectNodeType = "selectNodeType";// 可选的字段类型列表（all，noLeafNode：非叶子节点，leafNode：叶子节点）
	public static final String CustParamKey_SelectedNodeIds = "nodeids";
	/**
	 * Holds the current selection in the page cache; its text equals the custom parameter key,
	 * which fillTreeNodes reads through this constant.
	 */
	private static final String CacheKey_SelectedNodeIds = "nodeids";
	public static final String Key_btnOK = "btnok";
	public static final String Key_btnCancel = "btncancel";
	public static final String Key_TreeView = "tv_fields";

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners(Key_btnOK, Key_btnCancel);

		// The tree listeners are added here, and the click and check handlers below maintain the
		// cached selection.
		TreeView tv = this.getView().getControl(Key_TreeView);
		tv.addTreeNodeClickListener(this);
		tv.addTreeNodeCheckListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String json = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
		if (StringUtils.isNotBlank(json)) {
			this.fillTreeNodes(json);
		} else {
			this.addTreeRootNode();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
			// Cached ids, either one rewritten id or several joined by commas.
			String currNodeId = getPageCache().get(CacheKey_SelectedNodeIds);
			if (StringUtils.isNotBlank(currNodeId)) {
				String selectNodeType = getSelectNodeType();
				// Only a value containing a comma is checked. Rewritten ids always hold one, while
				// the root is cached as an empty string.
				if(currNodeId.contains(",")){
					String[] split = currNodeId.split(",");
					// Each chosen node is looked up in the tree by its rewritten id from setNodeId
					// ("id,text", one comma, so the parts are rejoined in pairs); a node without
					// children is a leaf.
					TreeNode rootNode = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes), TreeNode.class);
					setNodeId(rootNode);
					for (int i = 0; i + 1 < split.length; i += 2) {
						TreeNode node = rootNode.getTreeNode(split[i] + "," + split[i + 1], 5);
						// A node not found in the tree counts as a non-leaf, so under leafNode it
						// is refused.
						boolean isLeafNode = node != null && CollectionUtils.isEmpty(node.getChildren());
						if (!isLeafNode && "leafNode".equals(selectNodeType)) {
							getView().showErrorNotification(ResManager.loadKDString("只能选叶子节点数据。", "TmcSelectFieldListPlugin_01", "tmc-fbp-formplugin"));
							return;
						}else if (isLeafNode && "noLeafNode".equals(selectNodeType)) {
							getView().showErrorNotification(ResManager.loadKDString("只能选非叶子节点数据。", "TmcSelectFieldListPlugin_02", "tmc-fbp-formplugin"));
							return;
						}
					}
				}
				// The raw cached string is returned, text suffixes included.
				this.getView().returnDataToParent(currNodeId);
			} else {
				// With nothing chosen the parent receives an empty string.
				this.getView().returnDataToParent("");
			}
			this.getView().close();
		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
			this.getView().close();
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// In multi mode clicks leave the selection alone; checkbox events manage it.
		if (this.isMultiSelected()) {
			return;
		}

		String currNodeId = (String) e.getNodeId();
		// The root's id "0" stands for no selection.
		if ("0".equals(currNodeId)) {
			currNodeId = "";
		}

		getPageCache().put(CacheKey_SelectedNodeIds, currNodeId);
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent e) {
		if (this.isMultiSelected()) {
			return;
		}

		String currNodeId = (String) e.getNodeId();
		if ("0".equals(currNodeId)) {
			currNodeId = "";
		}

		// Double-clicking the root does nothing.
		if (StringUtils.isBlank(currNodeId)) {
			return;
		}

		// The node goes back through OK, which checks its kind before returning it and closing.
		getPageCache().put(CacheKey_SelectedNodeIds, currNodeId);
		this.click(new EventObject(this.getView().getControl(Key_btnOK)));
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent e) {
		// Rebuilds the whole selection from the tree's checked ids on each check event; with no
		// list the selection is cleared.
		String cacheNodeIds = "";
		TreeView treeView = (TreeView) e.getSource();
		List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
		if (checkedNodeIds != null) {
			// The root is never part of the result.
			checkedNodeIds.remove("0");
			cacheNodeIds = StringUtils.join(checkedNodeIds.toArray(), ",");
		}

		getPageCache().put(CacheKey_SelectedNodeIds, cacheNodeIds);

	}

	/**
	 * 填充树节点
	 * 
	 * @param strJson 树节点的JSON
	 */
	private void fillTreeNodes(String strJson) {
		TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
		// Ids are rewritten before the node is added, so tree events and lookups use the same form
		// as the cached ids.
		setNodeId(rootNode);
		TreeView tree = this.getView().getControl(Key_TreeView);
		tree.addNode(rootNode);

		if (this.isMultiSelected()) {
			// 设置复选框多选
			tree.setMulti(true);

			// Preselected ids from the caller are cached, so OK without changes returns them.
			String cacheNodeIds = (String) this.getView().getFormShowParameter().getCustomParam(CacheKey_SelectedNodeIds);
			if (StringUtils.isNotBlank(cacheNodeIds)) {
				getPageCache().put(CacheKey_SelectedNodeIds, cacheNodeIds);

				String[] arr = StringUtils.split(cacheNodeIds, ",");
				List<TreeNode> selectedNodes = new ArrayList<>();
				// A trailing unpaired part is skipped, and ids not found in the tree are ignored.
				for (int i = 0; i + 1 < arr.length; i += 2) {
					// Each rewritten id holds one comma ("id,text"), so the parts are rejoined in pairs.
					TreeNode node = rootNode.getTreeNode(arr[i] + "," + arr[i + 1], 5);
					if (node != null) {
						selectedNodes.add(node);
					}
				}
				if (selectedNodes.size() > 0) {
					tree.checkNodes(selectedNodes);
				}
			}
		}
	}
	/**
	 * Recursively rewrites ids. The root, with an empty parent id, becomes "0". Other nodes with
	 * children get "id,text"; a child with no children gets "id,parentText.text", or "id,text"
	 * under the root. Example: node "p" named "Entry" with leaf "c" named "Amount" gives "p,Entry"
	 * and "c,Entry.Amount". Each result has one comma only when ids and texts have none.
	 */
	private void setNodeId(TreeNode treeNode){
		String parentName=treeNode.getText()+".";
   		if(EmptyUtil.isEmpty(treeNode.getParentid())){
   			treeNode.setId("0");
   			parentName="";
   		}else{
   			treeNode.setId(treeNode.getId()+","+ treeNode.getText());
   		}
   		List<TreeNode> childNodes = treeNode.getChildren();
   		if(!CollectionUtils.isEmpty(childNodes)){
   			for(TreeNode childNode:childNodes){
   				if(!CollectionUtils.isEmpty(childNode.getChildren())){
   					// Nodes with children recurse and take the "id,text" form; a leaf is rewritten
   					// directly with its parent's prefix.
   					setNodeId(childNode);
   				}else{
   					childNode.setId(childNode.getId() +","+ parentName + childNode.getText());
   				}
   				
   			}
   		}
	}

	/**
	 * 增加树根节点
	 */
	private void addTreeRootNode() {
		// A placeholder root with id "0" and an empty parent, shown when no tree JSON was passed.
		TreeNode root = new TreeNode("", "0",
				ResManager.loadKDString("单据字段列表", "SelectFieldList_0", "bos-designer-plugin"));
		TreeView tree = this.getView().getControl(Key_TreeView);
		tree.addNode(root);
	}

	/**
	 * 是否多选框多选
	 */
	private boolean isMultiSelected() {
		// Multi mode is on only for "true" or "1", ignoring case; blank or any other value means
		// single.
		String isMulti = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_IsMulti);
		if (StringUtils.isBlank(isMulti)) {
			return false;
		} else {
			if (isMulti.equalsIgnoreCase("true") || isMulti.equalsIgnoreCase("1")) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 可选的字段类型列表（all，noLeafNode：非叶子节点，leafNode：叶子节点）
	 */
	private String getSelectNodeType(){
		Object selectNodeType = this.getView().getFormShowParameter().getCustomParam(CustParamKey_SelectNodeType);
		// A missing or empty setting defaults to "all", which lets any node pass the OK check.
		return EmptyUtil.isEmpty(selectNodeType)? "all": (String)selectNodeType;
	}

}
