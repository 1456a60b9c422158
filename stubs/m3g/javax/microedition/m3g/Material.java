// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** Material settings; only the vertex colour tracking flag is used, and stored. */
public class Material extends Object3D {
    boolean vertexColorTracking;

    public Material() {
    }

    public void setVertexColorTrackingEnable(boolean enable) {
        vertexColorTracking = enable;
    }

    Object3D copy() {
        Material m = new Material();
        m.vertexColorTracking = vertexColorTracking;
        return m;
    }
}
