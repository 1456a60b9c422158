// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** An image in a given format; any source object (even null) is accepted and kept. */
public class Image2D extends Object3D {
    /** RGB format (JSR-184 value 99). */
    public static final int RGB = 99;

    int format;
    Object image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }

    Object3D copy() {
        return new Image2D(format, image);
    }
}
