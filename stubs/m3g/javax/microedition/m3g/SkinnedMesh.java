// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/**
 * A skinned mesh. The game only tests for this type and reads its appearance; it never builds
 * one, so there is no public constructor here.
 */
public class SkinnedMesh extends Mesh {
    SkinnedMesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        super(vertices, submesh, appearance);
    }

    Object3D copy() {
        SkinnedMesh m = new SkinnedMesh(vertices, submeshes[0], appearances[0]);
        copyNodeTo(m);
        return m;
    }
}
