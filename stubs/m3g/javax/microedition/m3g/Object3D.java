// Stand-in for the phone's M3G renderer (javax.microedition.m3g, JSR-184) that draws nothing.
// Only the members the game calls are here; values are stored, nothing is rendered.

package javax.microedition.m3g;

/** Base of every scene object: user id, animate and duplicate. */
public abstract class Object3D {
    int userID;

    Object3D() {
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** Nothing is animated; the result says the state stays valid for ever. */
    public int animate(int worldTime) {
        return Integer.MAX_VALUE;
    }

    /** A new object of the same class; Group children are duplicated, other references shared. */
    public Object3D duplicate() {
        Object3D copy = copy();
        copy.userID = userID;
        return copy;
    }

    /** Each class makes a new object of its own class with its own fields copied. */
    abstract Object3D copy();
}
