// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** A texture over an Image2D; any image size is accepted. */
public class Texture2D extends Transformable {
    Image2D image;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    Object3D copy() {
        Texture2D t = new Texture2D(image);
        copyTransformableTo(t);
        return t;
    }
}
