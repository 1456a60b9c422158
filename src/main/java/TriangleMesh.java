/*
 * Builds an M3G mesh of independent triangles whose vertex data is kept in Java arrays. The add
 * methods write one triangle at a time into these arrays, and upload copies them into the vertex
 * buffer the mesh renders from. The constructor sizes every array for a fixed triangle count. It
 * creates texture coordinates only when an Image is given, and colors only when hasColors is set.
 * A frame's usual order is reset, then the add calls, then upload. Callers attach the public group
 * to their scene.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class TriangleMesh {
    /**
     * The mesh's appearance, package-visible.
     */
    Appearance appearance;
    private int triangleCount;

    /**
     * Next write positions: vIdx in positions (9 per triangle), tIdx in texCoords (6) and cIdx in
     * colors (12).
     */
    private int vIdx;
    private int tIdx;
    private int cIdx;

    private VertexBuffer vertexBuffer;
    Group group;
    private Mesh mesh;
    private short[] positions;
    private short[] normals;
    private short[] texCoords;
    private byte[] colors;

    private boolean hasTexture;
    private boolean hasColors;

    TriangleMesh(int max, Image texture, int maxTriangles, int userId, boolean perspective, boolean followViewpoint, boolean hasColors) {
        // Create Materials
        Material material = new Material();
        // Lets per-vertex colors stand in for the material's color under lighting.
        material.setVertexColorTrackingEnable(true);

        // Create Appearance
        appearance = new Appearance();
        appearance.setMaterial(material);

        this.hasColors = hasColors;
        // Create polygon mode
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setPerspectiveCorrectionEnable(perspective);
        // No culling, so triangles show whichever way they wind.
        polygonMode.setCulling(PolygonMode.CULL_NONE);
        appearance.setPolygonMode(polygonMode);

        // Texture Handling
        if (texture != null) {
            Image2D image2d = new Image2D(Image2D.RGB, texture);
            Texture2D texture2d = new Texture2D(image2d);
            appearance.setTexture(0, texture2d);
            hasTexture = true;
        } else {
            hasTexture = false;
        }

        // Vertexbuffer
        triangleCount = max;

        vertexBuffer = new VertexBuffer();
        // Opaque white is used when no color array is set.
        vertexBuffer.setDefaultColor(0xFFFFFFFF);

        // Three components per vertex, 2 bytes (short) each.
        VertexArray vertices = new VertexArray(3 * triangleCount, 3, 2);
        VertexArray vertexNormals = new VertexArray(3 * triangleCount, 3, 2);

        VertexArray textureCoordinates = null;
        VertexArray colorVerts = null;
        if (hasTexture) {
            textureCoordinates = new VertexArray(3 * triangleCount, 2, 2);
            // textureCoordinates
            texCoords = new short[(triangleCount * 3) << 1];
            for (int i = 0; i < texCoords.length; i++) {
                texCoords[i] = 0;
            }
        }

        if (hasColors) {
            // Four 1-byte components per vertex, in R, G, B, A order.
            colorVerts = new VertexArray(3 * triangleCount, 4, 1);
            colors = new byte[(triangleCount * 3) << 2];
            for (int i = 0; i < colors.length; i++) {
                // Starts every vertex opaque white.
                colors[i] = (byte) 0xFF;
            }
        }
        normals = new short[3 * 3 * triangleCount];
        positions = new short[3 * 3 * triangleCount];
        for (int i = 0; i < normals.length; i++) {
            // Normals
            normals[i] = 0;

            // Vertices
            positions[i] = 0;
        }
        // Y Axis
        for (int i = 1; i < normals.length; i += 3) {
            // Every normal is (0, 127, 0), pointing along +Y.
            normals[i] = 127;
        }

        vIdx = 0;
        tIdx = 0;
        cIdx = 0;
        vertices.set(0, triangleCount, positions);
        vertexNormals.set(0, triangleCount, normals);

        vertexBuffer.setPositions(vertices, 1.0f, null);
        vertexBuffer.setNormals(vertexNormals);

        if (hasTexture) {
            textureCoordinates.set(0, triangleCount, texCoords);
            float[] texBias = new float[2];
            texBias[0] = 0;
            texBias[1] = 0;
            // A scale of 1/255 maps a stored coordinate of 255 to 1.0; e.g. 128 gives about 0.5.
            vertexBuffer.setTexCoords(0, textureCoordinates, 1.0f / 255.0f, texBias);

        }

        if (hasColors) {
            vertexBuffer.setColors(colorVerts);
        }

        // One strip of three vertices per triangle
        int[] stripLengths = new int[triangleCount];
        int[] indices = new int[triangleCount * 3];
        int vertCount = 0;
        for (int i = 0; i < triangleCount; i++) {
            stripLengths[i] = 3;

            // Indices run 0 to 3n - 1 in order, so triangle k uses vertices 3k, 3k + 1 and 3k + 2,
            // matching the layout the add methods write.
            indices[vertCount] = vertCount++;
            indices[vertCount] = vertCount++;
            indices[vertCount] = vertCount++;
        }

        TriangleStripArray strip = new TriangleStripArray(indices, stripLengths);
        group = new Group();
        // The user ID lets a scene-graph search find this group.
        group.setUserID(userId);
        mesh = null;
        mesh = new Mesh(vertexBuffer, strip, appearance);
        group.addChild(mesh);
        mesh.setTranslation(0, 0, 0);
    }

    public final boolean addTexturedTriangle(int p0X, int p0Y, int p0Z, int t0X, int t0Y,
                                             int p1X, int p1Y, int p1Z, int t1X, int t1Y,
                                             int p2X, int p2Y, int p2Z, int t2X, int t2Y) {
        // Each triangle writes 9 shorts, so this returns false once the arrays are full or the
        // mesh has no texture.
        if (vIdx < triangleCount * 9 && hasTexture) {
            // p0
            positions[vIdx++] = (short) p0X;
            positions[vIdx++] = (short) p0Y;
            positions[vIdx++] = (short) p0Z;
            // p1
            positions[vIdx++] = (short) p1X;
            positions[vIdx++] = (short) p1Y;
            positions[vIdx++] = (short) p1Z;

            // p2
            positions[vIdx++] = (short) p2X;
            positions[vIdx++] = (short) p2Y;
            positions[vIdx++] = (short) p2Z;

            // t0
            texCoords[tIdx++] = (short) t0X;
            texCoords[tIdx++] = (short) t0Y;
            // t1
            texCoords[tIdx++] = (short) t1X;
            texCoords[tIdx++] = (short) t1Y;
            // t2
            texCoords[tIdx++] = (short) t2X;
            texCoords[tIdx++] = (short) t2Y;
            // A mesh with colors too keeps its color index on the same triangle.
            if (hasColors) {
                // 12 = 3 vertices × 4 bytes; those color slots keep the values they held.
                cIdx += 12;
            }

            return true;
        }
        return false;
    }

    public final boolean addColoredTriangle(int p0X, int p0Y, int p0Z, int c0,
                                            int p1X, int p1Y, int p1Z, int c1,
                                            int p2X, int p2Y, int p2Z, int c2) {
        if (vIdx < triangleCount * 9 && hasColors) {
            // p0
            positions[vIdx++] = (short) p0X;
            positions[vIdx++] = (short) p0Y;
            positions[vIdx++] = (short) p0Z;
            // p1
            positions[vIdx++] = (short) p1X;
            positions[vIdx++] = (short) p1Y;
            positions[vIdx++] = (short) p1Z;

            // p2
            positions[vIdx++] = (short) p2X;
            positions[vIdx++] = (short) p2Y;
            positions[vIdx++] = (short) p2Z;

            // c0
            colors[cIdx++] = (byte) (c0 >> 16);
            colors[cIdx++] = (byte) (c0 >> 8);
            colors[cIdx++] = (byte) (c0);
            colors[cIdx++] = (byte) (c0 >>> 24);

            // c1
            colors[cIdx++] = (byte) (c1 >> 16);
            colors[cIdx++] = (byte) (c1 >> 8);
            colors[cIdx++] = (byte) (c1);
            colors[cIdx++] = (byte) (c1 >>> 24);

            // c2
            colors[cIdx++] = (byte) (c2 >> 16);
            colors[cIdx++] = (byte) (c2 >> 8);
            colors[cIdx++] = (byte) (c2);
            colors[cIdx++] = (byte) (c2 >>> 24);
            // A mesh with a texture too keeps its texture index on the same triangle.
            if (hasTexture) {
                // 6 = 3 vertices × 2 coordinates; those slots keep the values they held.
                tIdx += 6;
            }

            return true;
        }
        return false;
    }

    /**
     * Zeroes the Java arrays and rewinds the write indices; colors go to 0, not the constructor's
     * 0xFF. The mesh shows no change until upload.
     */
    public final void reset() {
        for (int i = 0; i < positions.length; i++) {
            positions[i] = 0;
        }
        if (hasTexture) {
            for (int i = 0; i < texCoords.length; i++) {
                texCoords[i] = 0;
            }
            tIdx = 0;
        }
        vIdx = 0;
        if (hasColors) {
            for (int i = 0; i < colors.length; i++) {
                colors[i] = 0;
            }
            cIdx = 0;
        }
    }

    /**
     * Copies all slots, filled or not, into the vertex buffer; positions not written since the
     * last reset are zero, so those triangles have no area.
     */
    public final void upload() {
        VertexArray vertices = vertexBuffer.getPositions(null);
        vertices.set(0, 3 * triangleCount, positions);
        if (hasTexture) {
            VertexArray textureCoordinates = vertexBuffer.getTexCoords(0, null);
            textureCoordinates.set(0, 3 * triangleCount, texCoords);
        }
        if (hasColors) {
            VertexArray colorVerts = vertexBuffer.getColors();
            colorVerts.set(0, 3 * triangleCount, colors);
        }
    }
}
