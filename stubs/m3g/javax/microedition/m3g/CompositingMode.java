// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** Blending and depth-write settings, only stored. */
public class CompositingMode extends Object3D {
    int blending;
    boolean depthWriteEnabled = true;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWriteEnabled = enable;
    }

    Object3D copy() {
        CompositingMode c = new CompositingMode();
        c.blending = blending;
        c.depthWriteEnabled = depthWriteEnabled;
        return c;
    }
}
