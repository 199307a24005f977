/*
 * Hosts fullscreen video: a TextureView sized to the video's aspect ratio and centred over a black
 * backdrop, a progress bar made of a track image under a left-clipped fill image, and single-line
 * texts above and below the bar. Setters store clamped values and request layout. onMeasure sizes
 * the texture view, bar and texts from the stored mode, ratio and dp settings, and onLayout
 * positions them from those measured sizes, so the two must stay in step. Progress maps onto the
 * ClipDrawable level, and touches are either consumed or passed through depending on
 * setTouchThrough.
 */
package com.privotix.mlsdk.videoplayer.fullscreen;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Fullscreen video layout: a TextureView with a progress bar and top/bottom text overlays.
 */
final class GMVideoNativeLayout extends FrameLayout {

    /**
     * Fit letterboxes the video inside the view, fill scales it to cover the view and lets
     * clipping crop the overflow, and stretch ignores the aspect ratio; setDisplayMode turns any
     * other value into fit.
     */
    static final int MODE_ASPECT_FIT = 0;
    static final int MODE_ASPECT_FILL = 1;
    static final int MODE_STRETCH = 2;

    static final int ALIGN_LEFT = 0;
    static final int ALIGN_CENTER = 1;
    static final int ALIGN_RIGHT = 2;

    private static final String TAG = "GMVideo.NativeLayout";

    private final View mLetterboxBackdrop;
    private final TextureView mTextureView;
    private final ImageView mProgressBackground;
    private final ImageView mProgressFill;
    private final TextView mTopText;
    private final TextView mBottomText;
    private final float mDensity;

    private ClipDrawable mProgressClip;
    private int mMode = MODE_ASPECT_FIT;
    /**
     * Width over height of the video; stays 16:9 until setVideoSize receives positive dimensions.
     */
    private float mVideoRatio = 16f / 9f;
    /**
     * Kept clamped to 0..1 so a new ClipDrawable from setProgressStyle can restore the same level.
     */
    private float mProgress;

    private int mProgressHeightDp = 9;
    private int mProgressLeftDp;
    private int mProgressRightDp;
    private int mProgressBottomDp = 32;
    private float mProgressWidthRatio = 0.8f;

    private int mTopAlignment = ALIGN_CENTER;
    private int mTopOffsetDp;
    private int mTopSpacingDp = 8;
    private int mBottomAlignment = ALIGN_CENTER;
    private int mBottomOffsetDp;
    private int mBottomSpacingDp = 8;
    private boolean mTouchThrough;

    GMVideoNativeLayout(Activity activity) {
        super(activity);
        mDensity = getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.BLACK);
        setClipChildren(true);
        setTouchThrough(false);

        mLetterboxBackdrop = new View(activity);
        mLetterboxBackdrop.setBackgroundColor(Color.BLACK);
        // Added first so it draws beneath every other child; the texture view is not opaque, so
        // this black view shows wherever the texture view draws nothing.
        addView(mLetterboxBackdrop, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mTextureView = new TextureView(activity);
        mTextureView.setOpaque(false);
        addView(mTextureView);
        updateSurfaceBackdrop();

        mProgressBackground = buildProgressImage(activity);
        mProgressFill = buildProgressImage(activity);
        addView(mProgressBackground);
        addView(mProgressFill);

        mTopText = buildText(activity);
        mBottomText = buildText(activity);
        addView(mTopText);
        addView(mBottomText);

        // Runs after the bar images exist, since it installs their drawables and creates
        // mProgressClip from the defaults.
        setProgressStyle("", "", mProgressHeightDp, 0, 0, mProgressBottomDp, 0.80f);
        setProgress(0f);
    }

    TextureView getTextureView() {
        return mTextureView;
    }

    void setInitialVisibility(int visibility) {
        // Intentionally a no-op.
    }

    void setTouchThrough(boolean enabled) {
        mTouchThrough = enabled;
        // The view is clickable and focusable only while touches are consumed, and the two touch
        // overrides read mTouchThrough for the same decision.
        setClickable(!enabled);
        setFocusable(!enabled);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Take all touches for this layout unless touch-through is enabled.
        return !mTouchThrough;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch-through the layout is not clickable, so the default handling
        // leaves the event unconsumed for views beneath.
        return !mTouchThrough || super.onTouchEvent(event);
    }

    void setDisplayMode(int mode) {
        // The backdrop is hidden only for stretch, where the video covers the whole view.
        mMode = mode == MODE_ASPECT_FILL || mode == MODE_STRETCH
                ? mode : MODE_ASPECT_FIT;
        updateSurfaceBackdrop();
        requestLayout();
    }

    private void updateSurfaceBackdrop() {
        boolean backdropVisible = mMode != MODE_STRETCH;
        mLetterboxBackdrop.setVisibility(backdropVisible ? VISIBLE : GONE);
    }

    void setVideoSize(int width, int height) {
        // Zero or negative sizes are ignored so the ratio never divides by zero; 1280x720 gives
        // 1.777.
        if (width > 0 && height > 0) {
            mVideoRatio = width / (float) height;
            requestLayout();
        }
    }

    void setProgress(float progress) {
        // NaN becomes 0 and other values are clamped, so 1.4 shows a full bar, and 0.5 sets level
        // 5000, revealing the left half of the fill.
        mProgress = Float.isNaN(progress) ? 0f
                : Math.max(0f, Math.min(1f, progress));
        if (mProgressClip != null) {
            mProgressClip.setLevel(Math.round(mProgress * 10_000f));
        }
    }

    void setTopText(String text) { applyText(mTopText, text); }

    void setBottomText(String text) { applyText(mBottomText, text); }

    void setTopTextLayout(int alignment, int offsetX, int offsetY) {
        mTopAlignment = normalizeAlignment(alignment);
        // Offsets are in dp and never negative; offsetX shifts the text from its alignment edge
        // and offsetY is the gap between the text and the bar.
        mTopOffsetDp = Math.max(0, offsetX);
        mTopSpacingDp = Math.max(0, offsetY);
        requestLayout();
    }

    void setBottomTextLayout(int alignment, int offsetX, int offsetY) {
        mBottomAlignment = normalizeAlignment(alignment);
        mBottomOffsetDp = Math.max(0, offsetX);
        mBottomSpacingDp = Math.max(0, offsetY);
        requestLayout();
    }

    void setTopTextStyle(int fontSizeSp, String fontColor, String fontName, boolean isBold) {
        applyTextStyle(mTopText, fontSizeSp, fontColor, fontName, isBold);
    }

    void setBottomTextStyle(int fontSizeSp, String fontColor,
            String fontName, boolean isBold) {
        applyTextStyle(mBottomText, fontSizeSp, fontColor, fontName, isBold);
    }

    void setProgressStyle(String image, String seekImage, int height, int left,
            int right, int bottom, float widthRatio) {
        // Height is at least 1 dp, and the width ratio stays within 0.1..1 of the usable width.
        mProgressHeightDp = Math.max(1, height);
        mProgressLeftDp = Math.max(0, left);
        mProgressRightDp = Math.max(0, right);
        mProgressBottomDp = Math.max(0, bottom);
        mProgressWidthRatio = Math.max(0.1f, Math.min(1f, widthRatio));

        Drawable track = resolveDrawable(image, "gmvideo_fullscreen_progress_bg",
                new ColorDrawable(0x99000000));
        Drawable fill = resolveDrawable(seekImage, "gmvideo_fullscreen_progress_fill",
                new ColorDrawable(Color.WHITE));
        mProgressBackground.setImageDrawable(track);
        // Clipping horizontally from the left edge makes the fill grow left to right as the level
        // rises; a fresh clip starts at level 0, so the stored progress is reapplied below.
        mProgressClip = new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        mProgressFill.setImageDrawable(mProgressClip);
        mProgressClip.setLevel(Math.round(mProgress * 10_000f));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int videoWidth = width;
        int videoHeight = height;
        // For a 16:9 video on a 2400x1080 view, the screen ratio 2.22 is wider. Fit therefore
        // gives 1920x1080 with bars at the sides, while fill keeps the width and gives 2400x1350,
        // cropped top and bottom by child clipping.
        if (mMode != MODE_STRETCH && width > 0 && height > 0) {
            float screen = width / (float) height;
            if (mMode == MODE_ASPECT_FIT
                    ? screen > mVideoRatio : screen < mVideoRatio) {
                videoWidth = Math.round(height * mVideoRatio);
            } else {
                videoHeight = Math.round(width / mVideoRatio);
            }
        }
        mTextureView.measure(exact(videoWidth), exact(videoHeight));

        // With width 1000 px, density 2, no side insets and ratio 0.8, the bar is 800 px wide; a 9
        // dp fill is 18 px tall and the track 4/9 of that, 8 px, never below 1 dp.
        int usableProgress = Math.max(0, width - dp(mProgressLeftDp) - dp(mProgressRightDp));
        int progressWidth = Math.round(usableProgress * mProgressWidthRatio);
        int fillHeight = dp(mProgressHeightDp);
        int trackHeight = Math.max(dp(1), Math.round(fillHeight * 4f / 9f));
        mProgressBackground.measure(exact(progressWidth), exact(trackHeight));
        mProgressFill.measure(exact(progressWidth), exact(fillHeight));

        // Texts get the full width minus 16 dp and are measured at most, so short strings stay
        // narrow and long ones ellipsize.
        int textWidth = Math.max(0, width - dp(16));
        mTopText.measure(
                MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        mBottomText.measure(
                MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        // Centring splits fit-mode bars equally and, in fill mode, crops equal overflow from both
        // sides.
        int videoLeft = (width - mTextureView.getMeasuredWidth()) / 2;
        int videoTop = (height - mTextureView.getMeasuredHeight()) / 2;
        mTextureView.layout(videoLeft, videoTop, videoLeft + mTextureView.getMeasuredWidth(),
                videoTop + mTextureView.getMeasuredHeight());

        int usableWidth = Math.max(0, width - dp(mProgressLeftDp) - dp(mProgressRightDp));
        // The bar is centred within the insets: a 1000 px layout with an 800 px bar and no insets
        // puts its left edge at 100.
        int progressLeft = dp(mProgressLeftDp)
                + (usableWidth - mProgressFill.getMeasuredWidth()) / 2;
        // A visible bottom text lifts the bar so the text and its spacing fit beneath it;
        // otherwise the bar sits mProgressBottomDp above the bottom.
        int bottomTextHeight = mBottomText.getVisibility() == VISIBLE
                ? mBottomText.getMeasuredHeight() + dp(mBottomSpacingDp) : 0;
        int progressBottom = Math.max(dp(mProgressBottomDp), bottomTextHeight);
        int progressTop = height - progressBottom - mProgressFill.getMeasuredHeight();
        int progressRight = progressLeft + mProgressFill.getMeasuredWidth();
        int fillBottom = progressTop + mProgressFill.getMeasuredHeight();
        // The thinner track is centred on the fill: an 18 px fill and an 8 px track give a 5 px
        // offset.
        int bgTop = progressTop + (mProgressFill.getMeasuredHeight()
                - mProgressBackground.getMeasuredHeight()) / 2;
        mProgressBackground.layout(progressLeft, bgTop, progressRight,
                bgTop + mProgressBackground.getMeasuredHeight());
        mProgressFill.layout(progressLeft, progressTop, progressRight, fillBottom);

        // The top text ends mTopSpacingDp above the bar and the bottom text starts
        // mBottomSpacingDp below it.
        layoutText(mTopText, mTopAlignment, mTopOffsetDp,
                progressTop - dp(mTopSpacingDp) - mTopText.getMeasuredHeight());
        layoutText(mBottomText, mBottomAlignment, mBottomOffsetDp,
                fillBottom + dp(mBottomSpacingDp));
    }

    private void layoutText(TextView view, int alignment, int configuredOffset, int top) {
        int width = getMeasuredWidth();
        int textWidth = view.getMeasuredWidth();
        int x;
        // On a 1000 px layout with 200 px text, centre gives 400 plus the offset, and right with a
        // 10 dp offset at density 2 gives 780.
        if (alignment == ALIGN_LEFT) x = dp(configuredOffset);
        else if (alignment == ALIGN_RIGHT) x = width - textWidth - dp(configuredOffset);
        else x = (width - textWidth) / 2 + dp(configuredOffset);
        // Clamping keeps the text inside the layout even when the offset would push it past an
        // edge.
        x = Math.max(0, Math.min(x, width - textWidth));
        view.layout(x, top, x + textWidth, top + view.getMeasuredHeight());
    }

    private Drawable resolveDrawable(String name, String fallbackName, Drawable fallback) {
        // An empty name selects the built-in fallback name.
        String resolvedName = TextUtils.isEmpty(name) ? fallbackName : name;
        int id = getResources().getIdentifier(resolvedName, "drawable", getContext().getPackageName());
        // Try the app package, then the SDK package, then the name as a fully qualified reference.
        if (id == 0) {
            id = getResources().getIdentifier(resolvedName, "drawable", "com.privotix.mlsdk.videoplayer");
        }
        if (id == 0) {
            // With a null package, getIdentifier accepts a fully qualified name of the form
            // package:drawable/name.
            id = getResources().getIdentifier(resolvedName, "drawable", null);
        }
        try {
            boolean resourceFound = id != 0;
            // No matching id, a null drawable or an exception while loading each end in the
            // supplied fallback drawable.
            Drawable drawable = resourceFound
                    ? getResources().getDrawable(id) : fallback;
            Log.i(TAG, "progress drawable " + resolvedName
                    + " id=" + id
                    + " package=" + getContext().getPackageName()
                    + " resourceFound=" + resourceFound
                    + " resolved=" + (drawable != null));
            if (drawable != null) return drawable;
        } catch (Exception ignored) {}
        Log.w(TAG, "progress drawable not found: " + resolvedName + "; using fallback");
        return fallback;
    }

    private static ImageView buildProgressImage(Activity activity) {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }

    private static TextView buildText(Activity activity) {
        TextView view = new TextView(activity);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        // Texts start hidden; applyText shows one only when it has text.
        view.setVisibility(GONE);
        return view;
    }

    private static void applyText(TextView view, String text) {
        view.setText(text == null ? "" : text);
        // A null or empty string hides the view, and onLayout then stops reserving room for a
        // hidden bottom text.
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    private void applyTextStyle(TextView view, int fontSizeSp,
            String fontColor, String fontName, boolean isBold) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(1, fontSizeSp));
        try {
            view.setTextColor(TextUtils.isEmpty(fontColor)
                    ? Color.WHITE : Color.parseColor(fontColor));
        } catch (IllegalArgumentException ignored) {
            view.setTextColor(Color.WHITE);
        }

        Typeface typeface = Typeface.DEFAULT;
        if (!TextUtils.isEmpty(fontName)) {
            try {
                // Generic family names go through Typeface.create, a leading slash means a file
                // path, and anything else is read from the app assets; a load failure keeps
                // Typeface.DEFAULT.
                if ("serif".equalsIgnoreCase(fontName)
                        || "sans-serif".equalsIgnoreCase(fontName)
                        || "sans-serif-condensed".equalsIgnoreCase(fontName)
                        || "monospace".equalsIgnoreCase(fontName)) {
                    typeface = Typeface.create(fontName, isBold ? Typeface.BOLD : Typeface.NORMAL);
                } else if (fontName.startsWith("/")) {
                    typeface = Typeface.createFromFile(new File(fontName));
                } else {
                    typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
                }
                Log.i(TAG, "font loaded: " + fontName);
            } catch (RuntimeException e) {
                Log.w(TAG, "font load failed: " + fontName, e);
            }
        }
        // The style argument applies bold even to file and asset fonts, synthesising it when the
        // font has no bold face.
        view.setTypeface(typeface, isBold ? Typeface.BOLD : Typeface.NORMAL);
        view.requestLayout();
    }

    /**
     * Rounds dp to pixels with the display density: 9 dp at density 2.625 gives 24 px.
     */
    private int dp(int value) { return Math.round(value * mDensity); }

    private static int exact(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int normalizeAlignment(int value) {
        return value == ALIGN_LEFT || value == ALIGN_RIGHT ? value : ALIGN_CENTER;
    }
}
