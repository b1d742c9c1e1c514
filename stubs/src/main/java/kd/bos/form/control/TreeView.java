/*
 * Stand-in for the Kingdee Cosmic platform: a tree; the user selects nodes, the tree state gives them.
 */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    private TreeNode root;
    private TreeState treeState = new TreeState();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    /**
     * Nodes are selected here, not clicked, so no listener is called.
     */
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
    }

    public void addNode(TreeNode node) {
        root = node;
    }

    public void updateNode(TreeNode node) {
        if (root == null || root.getId().equals(node.getId())) {
            root = node;
        }
    }

    public void deleteNodes(List<String> nodeIds) {
        if (root != null) {
            if (nodeIds.contains(root.getId())) {
                root = null;
            } else {
                delete(root, nodeIds);
            }
        }
        treeState.getSelectedNodes().removeIf(node -> nodeIds.contains(node.get("id")));
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.getSelectedNodes().removeIf(node -> nodeIds.contains(node.get("id")));
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public TreeNode getRoot() {
        return root;
    }

    /**
     * The user selects (checks) these nodes.
     */
    public void selectNodes(String... nodeIds) {
        treeState = new TreeState();
        for (String id : nodeIds) {
            TreeNode node = root == null ? null : root.getTreeNode(id, Integer.MAX_VALUE);
            if (node != null) {
                Map<String, Object> state = new HashMap<>();
                state.put("id", node.getId());
                state.put("text", node.getText());
                state.put("parentid", node.getParentid());
                state.put("isParent", node.getChildren() != null);
                treeState.getSelectedNodes().add(state);
            }
        }
    }

    private static void delete(TreeNode parent, List<String> nodeIds) {
        if (parent.getChildren() != null) {
            parent.getChildren().removeIf(child -> nodeIds.contains(child.getId()));
            parent.getChildren().forEach(child -> delete(child, nodeIds));
        }
    }
}
