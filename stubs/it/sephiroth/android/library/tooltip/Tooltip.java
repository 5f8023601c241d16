// Stand-in for the sephiroth android target tooltip (it.sephiroth.android.library.tooltip), which
// the Maven registry doesn't serve: a bubble with the builder's text (HTML when given a String),
// shown above its anchor with an arrow pointing at it, laid over the activity's window. Its style
// gives android:textColor, android:textSize and android:background (a colour). The close policy
// says whether a touch inside/outside the bubble closes it and whether that touch is consumed;
// touches count only after the activate delay; a non-zero timeout hides it by itself.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Tooltip {
    private Tooltip() {
    }

    /**
     * The library's Gravity also offers LEFT, RIGHT, BOTTOM and CENTER; this enum has only TOP,
     * and onLayout always places the bubble above the anchor.
     */
    public enum Gravity { TOP }

    /**
     * The library's TooltipView has more methods than these three, such as getTooltipId and
     * setText; this interface offers only show, hide and isShown.
     */
    public interface TooltipView {
        void show();

        void hide();

        boolean isShown();
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipOverlay(context, builder);
    }

    public static class ClosePolicy {
        boolean insideClose, insideConsume, outsideClose, outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static class Builder {
        View anchor;
        Gravity gravity = Gravity.TOP;
        ClosePolicy closePolicy = new ClosePolicy();
        long showDuration;
        long activateDelay;
        int styleId;
        CharSequence text;
        boolean arrow;

        /**
         * The id is ignored here, while the library keeps it as the tooltip's identifier.
         */
        public Builder(int id) {
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        /** milliseconds: how long it stays before hiding itself; 0 keeps it until closed. */
        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            this.closePolicy = policy;
            this.showDuration = milliseconds;
            return this;
        }

        public Builder activateDelay(long milliseconds) {
            this.activateDelay = milliseconds;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder text(CharSequence text) {
            this.text = text instanceof String ? Html.fromHtml((String) text) : text;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    /** Transparent layer over the whole window holding the bubble; it sees each touch first. */
    private static class TooltipOverlay extends FrameLayout implements TooltipView {
        private final Builder builder;
        private final TextView bubble;
        private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrowPath = new Path();
        private final int arrowSize, margin;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable detach = new Runnable() {
            @Override
            public void run() {
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(TooltipOverlay.this);
                }
            }
        };
        private final Runnable autoHide = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };
        private long shownAt;

        TooltipOverlay(Context context, Builder builder) {
            super(context);
            this.builder = builder;
            setWillNotDraw(false);
            arrowSize = dp(8);
            margin = dp(8);
            int textColor = Color.WHITE, background = 0xE6333333;
            float textSize = 14 * getResources().getDisplayMetrics().scaledDensity;
            if (builder.styleId != 0) {
                textColor = styleColor(android.R.attr.textColor, textColor);
                background = styleColor(android.R.attr.background, background);
                TypedArray a = context.obtainStyledAttributes(builder.styleId, new int[]{android.R.attr.textSize});
                textSize = a.getDimension(0, textSize);
                a.recycle();
            }
            bubble = new TextView(context);
            bubble.setText(builder.text);
            bubble.setTextColor(textColor);
            bubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(background);
            shape.setCornerRadius(dp(4));
            bubble.setBackground(shape);
            arrowPaint.setColor(background);
            addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        private int styleColor(int attr, int fallback) {
            TypedArray a = getContext().obtainStyledAttributes(builder.styleId, new int[]{attr});
            int color = a.getColor(0, fallback);
            a.recycle();
            return color;
        }

        private int dp(int value) {
            return Math.round(value * getResources().getDisplayMetrics().density);
        }

        /**
         * The bubble appears at once and hide removes it at once, with no fade; the library
         * animates both.
         */
        @Override
        public void show() {
            handler.removeCallbacks(detach);
            handler.removeCallbacks(autoHide);
            if (getParent() == null) {
                Activity activity = findActivity(getContext());
                if (activity == null) {
                    return;
                }
                ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            setVisibility(VISIBLE);
            shownAt = SystemClock.uptimeMillis();
            if (builder.showDuration > 0) {
                handler.postDelayed(autoHide, builder.showDuration);
            }
        }

        /** Gone at once; taken off the window after the touch being dispatched, if any. */
        @Override
        public void hide() {
            handler.removeCallbacks(autoHide);
            setVisibility(GONE);
            handler.post(detach);
        }

        private static Activity findActivity(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            bubble.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - 2 * margin), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int bw = bubble.getMeasuredWidth(), bh = bubble.getMeasuredHeight();
            int width = r - l;
            int anchorX = width / 2, anchorTop = bh + arrowSize + margin;
            View anchor = builder.anchor;
            if (anchor != null && anchor.isAttachedToWindow()) {
                int[] mine = new int[2], its = new int[2];
                getLocationInWindow(mine);
                anchor.getLocationInWindow(its);
                anchorX = its[0] - mine[0] + anchor.getWidth() / 2;
                anchorTop = its[1] - mine[1];
            }
            int left = Math.max(margin, Math.min(width - margin - bw, anchorX - bw / 2));
            int top = Math.max(0, anchorTop - bh - (builder.arrow ? arrowSize : 0));
            bubble.layout(left, top, left + bw, top + bh);
            arrowPath.reset();
            if (builder.arrow) {
                int x = Math.max(left + arrowSize, Math.min(left + bw - arrowSize, anchorX));
                arrowPath.moveTo(x - arrowSize, top + bh);
                arrowPath.lineTo(x + arrowSize, top + bh);
                arrowPath.lineTo(x, top + bh + arrowSize);
                arrowPath.close();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(arrowPath, arrowPaint);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN || getVisibility() != VISIBLE
                    || SystemClock.uptimeMillis() - shownAt < builder.activateDelay) {
                return false;
            }
            int x = (int) event.getX(), y = (int) event.getY();
            boolean inside = x >= bubble.getLeft() && x < bubble.getRight() && y >= bubble.getTop() && y < bubble.getBottom();
            ClosePolicy policy = builder.closePolicy;
            if (inside ? policy.insideClose : policy.outsideClose) {
                hide();
            }
            return inside ? policy.insideConsume : policy.outsideConsume;
        }
    }
}
