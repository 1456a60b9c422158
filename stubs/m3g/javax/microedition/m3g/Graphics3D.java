// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** The single 3D context. It keeps the target and viewport it is given and draws nothing. */
public class Graphics3D {
    private static Graphics3D instance;

    Object target;
    int viewportX;
    int viewportY;
    int viewportWidth;
    int viewportHeight;

    private Graphics3D() {
    }

    /** Always the same, non-null instance. */
    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** Remembers the target (an lcdui Graphics in the game); nothing is drawn on it. */
    public void bindTarget(Object target) {
        this.target = target;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /** Draws nothing. */
    public void render(World world) {
    }

    public void releaseTarget() {
        target = null;
    }
}
