// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/**
 * Per-vertex data: numVertices vertices of numComponents components each, held as bytes
 * (componentSize 1) or shorts (componentSize 2).
 */
public class VertexArray extends Object3D {
    int numVertices;
    int numComponents;
    int componentSize;
    byte[] bytes;
    short[] shorts;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numVertices = numVertices;
        this.numComponents = numComponents;
        this.componentSize = componentSize;
        int length = Math.max(0, numVertices * numComponents);
        if (componentSize == 1) {
            bytes = new byte[length];
        } else {
            shorts = new short[length];
        }
    }

    /** Copies count vertices from values into the array starting at vertex firstVertex. */
    public void set(int firstVertex, int count, short[] values) {
        if (shorts != null && values != null) {
            int start = firstVertex * numComponents;
            System.arraycopy(values, 0, shorts, start, span(start, count, values.length, shorts.length));
        }
    }

    /** Copies count vertices from values into the array starting at vertex firstVertex. */
    public void set(int firstVertex, int count, byte[] values) {
        if (bytes != null && values != null) {
            int start = firstVertex * numComponents;
            System.arraycopy(values, 0, bytes, start, span(start, count, values.length, bytes.length));
        }
    }

    /** How many values to copy: what was asked, cut to what both arrays hold, never negative. */
    private int span(int start, int count, int sourceLength, int targetLength) {
        if (start < 0) {
            return 0;
        }
        int n = count * numComponents;
        n = Math.min(n, sourceLength);
        n = Math.min(n, targetLength - start);
        return Math.max(0, n);
    }

    Object3D copy() {
        VertexArray v = new VertexArray(numVertices, numComponents, componentSize);
        if (bytes != null) {
            System.arraycopy(bytes, 0, v.bytes, 0, bytes.length);
        } else {
            System.arraycopy(shorts, 0, v.shorts, 0, shorts.length);
        }
        return v;
    }
}
