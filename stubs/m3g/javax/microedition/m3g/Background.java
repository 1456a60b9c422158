// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** A background; colour, clear flag and image are only stored. */
public class Background extends Object3D {
    int color;
    boolean colorClearEnabled = true;
    Image2D image;

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    Object3D copy() {
        Background b = new Background();
        b.color = color;
        b.colorClearEnabled = colorClearEnabled;
        b.image = image;
        return b;
    }
}
