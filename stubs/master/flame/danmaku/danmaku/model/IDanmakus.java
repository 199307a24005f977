// Stand-in for DanmakuFlameMaster (not served): a set of danmaku items, here the items under a tap.
package master.flame.danmaku.danmaku.model;

public interface IDanmakus {
    BaseDanmaku first();
}
