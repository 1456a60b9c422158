// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** Scene loading: every input gives one new, empty World. */
public class Loader {
    private Loader() {
    }

    /** Ignores the bytes (even null) and returns one new empty World. */
    public static Object3D[] load(byte[] data, int offset) throws java.io.IOException {
        return new Object3D[] { new World() };
    }
}
