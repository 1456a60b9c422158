// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** A camera; the projection is only stored. */
public class Camera extends Node {
    float fovy;
    float aspectRatio;
    float near;
    float far;

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    Object3D copy() {
        Camera c = new Camera();
        copyNodeTo(c);
        c.setPerspective(fovy, aspectRatio, near, far);
        return c;
    }
}
