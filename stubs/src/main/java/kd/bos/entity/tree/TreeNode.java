/*
 * Stand-in for the Kingdee Cosmic platform: a node of a tree control.
 */
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private Object data;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Object getData() {
        return data;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new java.util.ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new java.util.ArrayList<>();
        }
        children.addAll(nodes);
    }

    /**
     * The node with that id among this node and its descendants down to the given depth.
     */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth > 0 && children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
