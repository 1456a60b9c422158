// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** Base of the index buffers. */
public abstract class IndexBuffer extends Object3D {
    IndexBuffer() {
    }
}
