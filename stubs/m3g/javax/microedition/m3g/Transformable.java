// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** An object with a transform and a translation, both only stored. */
public abstract class Transformable extends Object3D {
    final Transform transform = new Transform();
    float tx;
    float ty;
    float tz;

    Transformable() {
    }

    /** Copies the matrix of t; null means the identity. */
    public void setTransform(Transform t) {
        if (t == null) {
            transform.setIdentityMatrix();
        } else {
            transform.copyFrom(t);
        }
    }

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    void copyTransformableTo(Transformable other) {
        other.transform.copyFrom(transform);
        other.tx = tx;
        other.ty = ty;
        other.tz = tz;
    }
}
