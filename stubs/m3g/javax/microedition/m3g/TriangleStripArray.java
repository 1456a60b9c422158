// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** Triangle strips given by explicit indices and strip lengths; both arrays are copied. */
public class TriangleStripArray extends IndexBuffer {
    int[] indices;
    int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = copyOf(indices);
        this.stripLengths = copyOf(stripLengths);
    }

    private static int[] copyOf(int[] a) {
        if (a == null) {
            return null;
        }
        int[] c = new int[a.length];
        System.arraycopy(a, 0, c, 0, a.length);
        return c;
    }

    Object3D copy() {
        return new TriangleStripArray(indices, stripLengths);
    }
}
