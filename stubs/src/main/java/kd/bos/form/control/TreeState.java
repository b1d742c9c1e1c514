/*
 * Stand-in for the Kingdee Cosmic platform: the selected nodes of a tree.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeState {

    private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

    /**
     * Each selected node as {id, text, parentid, isParent}.
     */
    public List<Map<String, Object>> getSelectedNodes() {
        return selectedNodes;
    }

    public List<String> getSelectedNodeId() {
        List<String> ids = new ArrayList<>();
        selectedNodes.forEach(node -> ids.add((String) node.get("id")));
        return ids;
    }
}
