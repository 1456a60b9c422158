// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** Culling and perspective correction settings, only stored. */
public class PolygonMode extends Object3D {
    /** No face culling (JSR-184 value 162). */
    public static final int CULL_NONE = 162;

    int culling;
    boolean perspectiveCorrection;

    public PolygonMode() {
    }

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }

    Object3D copy() {
        PolygonMode p = new PolygonMode();
        p.culling = culling;
        p.perspectiveCorrection = perspectiveCorrection;
        return p;
    }
}
