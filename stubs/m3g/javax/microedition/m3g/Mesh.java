// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** A mesh of one submesh: vertex buffer, index buffer and appearance, all kept. */
public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.submeshes = new IndexBuffer[] { submesh };
        this.appearances = new Appearance[] { appearance };
    }

    /** The appearance given for submesh index (the constructor's one for index 0). */
    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    Object3D copy() {
        Mesh m = new Mesh(vertices, submeshes[0], appearances[0]);
        copyNodeTo(m);
        return m;
    }
}
