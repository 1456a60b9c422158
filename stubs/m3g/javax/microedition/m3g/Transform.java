// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/**
 * A 4x4 float matrix, row-major, applied to column vectors. A new Transform is the identity;
 * the post operations multiply on the right (M = M * T).
 */
public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentityMatrix();
    }

    public void postTranslate(float tx, float ty, float tz) {
        postMultiply(new float[] {
            1, 0, 0, tx,
            0, 1, 0, ty,
            0, 0, 1, tz,
            0, 0, 0, 1 });
    }

    public void postScale(float sx, float sy, float sz) {
        postMultiply(new float[] {
            sx, 0, 0, 0,
            0, sy, 0, 0,
            0, 0, sz, 0,
            0, 0, 0, 1 });
    }

    /** Rotates by angle degrees about the axis (ax, ay, az); a zero angle or axis changes nothing. */
    public void postRotate(float angle, float ax, float ay, float az) {
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0.0f || length == 0.0) {
            return;
        }
        float x = (float) (ax / length);
        float y = (float) (ay / length);
        float z = (float) (az / length);
        double radians = angle * Math.PI / 180.0;
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float t = 1.0f - c;
        postMultiply(new float[] {
            t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0,
            0, 0, 0, 1 });
    }

    private void postMultiply(float[] r) {
        float[] result = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * r[k * 4 + col];
                }
                result[row * 4 + col] = sum;
            }
        }
        System.arraycopy(result, 0, m, 0, 16);
    }

    void setIdentityMatrix() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    void copyFrom(Transform other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }
}
