/*
 * Tree node for a configurable item, filled from a JSON object by load(), which recurses into a
 * "child" array. A node counts as internal only once at least one child has been added, so an
 * absent or empty child array makes it a leaf.
 */
package unnamed;

import java.util.Vector;

public final class ItemNode {
    public int id;
    public String name;
    public boolean value;
    public boolean busy = false;
    public boolean enabled = true;
    //内部节点的孩子
    private Vector children = null;
    public int rowTop = 0;

    public final boolean hasChildren() {
        if (children != null) {
            return true;
        }
        return false;
    }

    public final Vector getChildren() {
        return children;
    }

    /**
     * Returns false on any JSONException while reading id, name, desc or value, and fields set
     * before the failure keep their new values. The desc value is read but not kept.
     */
    public final boolean load(final JSONObject json) {
        try {
            id = json.getInt("id");
            name = json.getString("name");
            json.getString("desc");
            final int value = json.getInt("value");
            // Any nonzero value counts as true.
            this.value = value != 0;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        JSONArray childArray = null;
        try {
            childArray = json.getJSONArray("child");
            if (null != childArray) {
                for (int index = 0; index < childArray.length(); index++) {
                    final JSONObject child = childArray.getJSONObject(index);
                    final ItemNode node = new ItemNode();
                    // A child that fails to load fails this node too, and the children added
                    // before it stay attached.
                    if (!node.load(child)) {
                        return false;
                    }
                    addChild(node);
                }
            }
        } catch (JSONException e) {
            // a node without a child list is a leaf; a child that is no object fails the node
            return childArray == null;
        }
        return true;
    }

    private void addChild(final ItemNode child) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
    }
}
