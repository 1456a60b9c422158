// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** A sprite: the scaled flag, image and appearance are kept. */
public class Sprite3D extends Node {
    boolean scaled;
    Image2D image;
    Appearance appearance;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }

    Object3D copy() {
        Sprite3D s = new Sprite3D(scaled, image, appearance);
        copyNodeTo(s);
        return s;
    }
}
