// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** The root group, with a background and an active camera (both only stored). */
public class World extends Group {
    Background background;
    Camera activeCamera;

    public World() {
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public void setActiveCamera(Camera camera) {
        this.activeCamera = camera;
    }

    Object3D copy() {
        World w = new World();
        copyGroupTo(w);
        w.background = background;
        w.activeCamera = activeCamera;
        return w;
    }
}
