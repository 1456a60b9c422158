// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** A light; the mode is only stored. */
public class Light extends Node {
    int mode;

    public Light() {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    Object3D copy() {
        Light l = new Light();
        copyNodeTo(l);
        l.mode = mode;
        return l;
    }
}
