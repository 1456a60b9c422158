// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

import java.util.Vector;

/** A node with a real, ordered child list. */
public class Group extends Node {
    final Vector children = new Vector();

    public Group() {
    }

    /**
     * Appends child. A node that already has another parent is first removed from it; adding a
     * node that is already a child of this group changes nothing.
     */
    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException("child is null");
        }
        if (child == this) {
            throw new IllegalArgumentException("a group cannot be its own child");
        }
        if (child.parent == this) {
            return;
        }
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.addElement(child);
        child.parent = this;
    }

    /** Removes child if it is a child of this group; otherwise does nothing. */
    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    Object3D copy() {
        Group g = new Group();
        copyGroupTo(g);
        return g;
    }

    /** Copies the node state and adds a duplicate of every child. */
    void copyGroupTo(Group other) {
        copyNodeTo(other);
        for (int i = 0; i < children.size(); i++) {
            other.addChild((Node) ((Node) children.elementAt(i)).duplicate());
        }
    }
}
