// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** Holds the vertex arrays set on it and hands the same arrays back. */
public class VertexBuffer extends Object3D {
    int defaultColor = 0xFFFFFFFF;
    VertexArray positions;
    float positionScale = 1.0f;
    float[] positionBias;
    VertexArray normals;
    VertexArray colors;
    VertexArray[] texCoords = new VertexArray[1];
    float[] texCoordScales = new float[1];
    float[][] texCoordBiases = new float[1][];

    public VertexBuffer() {
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = copyOf(bias);
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    /** Stores the array for texture unit index; the tables grow as needed. */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        if (index >= this.texCoords.length) {
            VertexArray[] arrays = new VertexArray[index + 1];
            float[] scales = new float[index + 1];
            float[][] biases = new float[index + 1][];
            System.arraycopy(this.texCoords, 0, arrays, 0, this.texCoords.length);
            System.arraycopy(texCoordScales, 0, scales, 0, texCoordScales.length);
            System.arraycopy(texCoordBiases, 0, biases, 0, texCoordBiases.length);
            this.texCoords = arrays;
            texCoordScales = scales;
            texCoordBiases = biases;
        }
        this.texCoords[index] = texCoords;
        texCoordScales[index] = scale;
        texCoordBiases[index] = copyOf(bias);
    }

    /** The positions array set earlier; scaleBias, if given, gets the scale then the bias. */
    public VertexArray getPositions(float[] scaleBias) {
        fillScaleBias(scaleBias, positionScale, positionBias);
        return positions;
    }

    /** The texture coordinate array set earlier for index, or null if none. */
    public VertexArray getTexCoords(int index, float[] scaleBias) {
        if (index < 0 || index >= texCoords.length) {
            return null;
        }
        fillScaleBias(scaleBias, texCoordScales[index], texCoordBiases[index]);
        return texCoords[index];
    }

    public VertexArray getColors() {
        return colors;
    }

    private static void fillScaleBias(float[] scaleBias, float scale, float[] bias) {
        if (scaleBias == null || scaleBias.length == 0) {
            return;
        }
        scaleBias[0] = scale;
        for (int i = 1; i < scaleBias.length; i++) {
            scaleBias[i] = (bias != null && i - 1 < bias.length) ? bias[i - 1] : 0.0f;
        }
    }

    private static float[] copyOf(float[] a) {
        if (a == null) {
            return null;
        }
        float[] c = new float[a.length];
        System.arraycopy(a, 0, c, 0, a.length);
        return c;
    }

    Object3D copy() {
        VertexBuffer v = new VertexBuffer();
        v.defaultColor = defaultColor;
        v.setPositions(positions, positionScale, positionBias);
        v.normals = normals;
        v.colors = colors;
        for (int i = 0; i < texCoords.length; i++) {
            v.setTexCoords(i, texCoords[i], texCoordScales[i], texCoordBiases[i]);
        }
        return v;
    }
}
