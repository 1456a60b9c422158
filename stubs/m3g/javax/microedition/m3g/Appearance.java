// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** Rendering attributes; the parts set on it are kept. */
public class Appearance extends Object3D {
    Material material;
    PolygonMode polygonMode;
    CompositingMode compositingMode;
    Texture2D[] textures = new Texture2D[1];

    public Appearance() {
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    /** Stores texture for unit index; the table grows as needed. */
    public void setTexture(int index, Texture2D texture) {
        if (index >= textures.length) {
            Texture2D[] bigger = new Texture2D[index + 1];
            System.arraycopy(textures, 0, bigger, 0, textures.length);
            textures = bigger;
        }
        textures[index] = texture;
    }

    Object3D copy() {
        Appearance a = new Appearance();
        a.material = material;
        a.polygonMode = polygonMode;
        a.compositingMode = compositingMode;
        a.textures = new Texture2D[textures.length];
        System.arraycopy(textures, 0, a.textures, 0, textures.length);
        return a;
    }
}
