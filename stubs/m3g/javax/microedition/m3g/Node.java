// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** A scene graph node: one parent at most, and a rendering flag. */
public abstract class Node extends Transformable {
    Group parent;
    boolean renderingEnabled = true;

    Node() {
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    /** Copies the node state (not the parent) into a fresh node. */
    void copyNodeTo(Node other) {
        copyTransformableTo(other);
        other.renderingEnabled = renderingEnabled;
    }
}
