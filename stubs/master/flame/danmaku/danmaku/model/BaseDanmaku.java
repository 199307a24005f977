// Stand-in for DanmakuFlameMaster (not served): one danmaku item with its text, sender and place.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    public CharSequence text;
    public String userHash;
    public int danmakuId;
    public float left;
    public float top;
    public float right;
    public float bottom;

    /**
     * Stored fields here; DanmakuFlameMaster declares getLeft and getBottom abstract, per danmaku
     * type.
     */
    public float getLeft() {
        return left;
    }

    public float getBottom() {
        return bottom;
    }

    public BaseDanmaku copy() {
        BaseDanmaku copy = new BaseDanmaku();
        copy.text = text;
        copy.userHash = userHash;
        copy.danmakuId = danmakuId;
        copy.left = left;
        copy.top = top;
        copy.right = right;
        copy.bottom = bottom;
        return copy;
    }
}
