// Stand-in for DanmakuFlameMaster (not served): a plain view that draws its items one a row, without
// scrolling, and hands a tap to the click listener (the items under it, or the view when there is none).
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuView extends View implements IDanmakuView {
    private static final float TEXT_SIZE = 36;
    private static final float ROW_HEIGHT = 48;

    private final List<BaseDanmaku> mItems = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnDanmakuClickListener mListener;

    public DanmakuView(Context context) {
        super(context);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(TEXT_SIZE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setOnDanmakuClickListener(OnDanmakuClickListener listener) {
        mListener = listener;
    }

    @Override
    public void addDanmaku(BaseDanmaku item) {
        // Rows are fixed by the order items are added, not moving as in the library: the third
        // item gets id 3, top 96 and bottom 144.
        item.danmakuId = mItems.size() + 1;
        item.left = 0;
        item.top = mItems.size() * ROW_HEIGHT;
        item.right = item.left + Math.max(mPaint.measureText(item.text.toString()), TEXT_SIZE);
        item.bottom = item.top + ROW_HEIGHT;
        mItems.add(item);
        invalidate();
    }

    @Override
    public void resume() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (BaseDanmaku item : mItems) {
            canvas.drawText(item.text.toString(), item.left, item.bottom - (ROW_HEIGHT - TEXT_SIZE), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A long press also ends here as a click, so onDanmakuLongClick is never called.
        if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
            final List<BaseDanmaku> hits = new ArrayList<>();
            for (BaseDanmaku item : mItems) {
                if (event.getX() >= item.left && event.getX() < item.right && event.getY() >= item.top && event.getY() < item.bottom) {
                    hits.add(item);
                }
            }
            if (hits.isEmpty()) {
                mListener.onViewClick(this);
            } else {
                mListener.onDanmakuClick(() -> hits.get(0));
            }
        }
        return true;
    }
}
