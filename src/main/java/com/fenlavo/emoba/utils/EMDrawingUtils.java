/*
 * Static helpers for Android drawing and layout: masking, scaling and sizing bitmaps, converting
 * between dp and pixels, restyling layers inside a LayerDrawable background, forcing a measure
 * pass, reading screen and system bar sizes, building rounded-rectangle paths, and making
 * state-dependent backgrounds and colors. The methods keep no state of their own.
 * getRoundedRectShapeDrawable converts its radius through dpToPx, and makeSelector builds every
 * state from it. imageNeedsResize is the width check that pairs with handleImageSize, and SizeUnit
 * selects the unit for getBitmapFileSize. Methods that cast the Context to Activity throw
 * ClassCastException when they reach that cast with any other context.
 */
package com.fenlavo.emoba.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.graphics.BitmapCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlavo.emoba.models.EMSize;

public class EMDrawingUtils {

    /**
     * Crops the bitmap to the oval inscribed in its bounds, which is a circle when the bitmap is
     * square. An opaque oval is painted first, then the source is drawn with SRC_IN so that only
     * pixels over the oval survive. The input bitmap is recycled before returning, so callers must
     * not use it afterwards.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        // The red only supplies opaque alpha for the mask; SRC_IN keeps the source's own colors,
        // so any fully opaque color gives the same result.
        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the new ARGB_8888 canvas to fully transparent, so pixels outside the oval stay
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        bitmap.recycle();

        return output;
    }

    /**
     * Scales by the horizontal physical density xdpi relative to the 160 baseline and rounds; for
     * example, xdpi 320 turns 5 dp into 10 px. pxToDp divides by the same factor.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round((float) dp * (displayMetrics.xdpi / 160));
    }

    public static int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round((float)px / (displayMetrics.xdpi / 160));
    }

    public static void setDrawableLayerColor(ImageView view, int id, int color) {
        //Set color on a background
        setDrawableLayerColor(view.getBackground(), id, color);
    }

    /**
     * Finds the layer with the given id in a LayerDrawable background and sets its fill color. If
     * the background is not a LayerDrawable, the id is missing, or the layer is not a
     * GradientDrawable, the exception is only printed and the background stays unchanged.
     */
    public static void setDrawableLayerColor(Drawable background, int id, int color) {
        //Set color on a background
        try {
            LayerDrawable drawable = (LayerDrawable) background;
            GradientDrawable gradientDrawable = (GradientDrawable) drawable.findDrawableByLayerId(id);
            gradientDrawable.setColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same lookup as setDrawableLayerColor but sets the stroke width in pixels and its
     * color; failures are printed and ignored in the same way.
     */
    public static void setDrawableLayerStroke(Drawable background, int id, int width, int color) {
        //Set stroke on a background
        try {
            LayerDrawable drawable = (LayerDrawable) background;
            GradientDrawable gradientDrawable = (GradientDrawable) drawable.findDrawableByLayerId(id);
            gradientDrawable.setStroke(width, color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the color and stroke setters, this has no try block, so a wrong drawable type or a
     * missing layer id throws to the caller. radii holds x/y pairs for the top-left, top-right,
     * bottom-right and bottom-left corners, as GradientDrawable.setCornerRadii expects.
     */
    public static void setDrawableLayerRadii(Drawable background, int id, float[] radii) {
        //Set radii on a background
        LayerDrawable drawable = (LayerDrawable) background;
        GradientDrawable gradientDrawable = (GradientDrawable) drawable.findDrawableByLayerId(id);
        gradientDrawable.setCornerRadii(radii);
    }

    /**
     * Uses the same unguarded lookup as setDrawableLayerRadii and applies one radius to all four
     * corners.
     */
    public static void setDrawableLayerRadius(Drawable background, int id, int radius) {
        //Set radius on a background
        LayerDrawable drawable = (LayerDrawable) background;
        GradientDrawable gradientDrawable = (GradientDrawable) drawable.findDrawableByLayerId(id);
        gradientDrawable.setCornerRadius(radius);
    }

    /**
     * Returns the default display's size in pixels as reported by getMetrics. This can be smaller
     * than the physical screen; getSoftButtonsBarHeight compares the two.
     */
    public static EMSize getDisplayMetrics(Context context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        return new EMSize(width, height);
    }

    /**
     * Selects the unit for getBitmapFileSize; KB and MB are binary, 1024 and 1048576 bytes.
     */
    public static enum SizeUnit {
        Bytes, KB, MB
    }

    /**
     * Measures a view outside a layout pass by turning its LayoutParams into MeasureSpecs.
     * WRAP_CONTENT becomes UNSPECIFIED with size 0, MATCH_PARENT becomes EXACTLY the parent's
     * measured size, and a fixed size becomes EXACTLY that value. The view needs layout params,
     * and for MATCH_PARENT it needs a parent that has already been measured. Read the result
     * afterwards from getMeasuredWidth and getMeasuredHeight.
     */
    public static void measure(@NonNull View viewToMeasure) {
        ViewGroup.LayoutParams theLayoutParams = viewToMeasure.getLayoutParams();

        //Setup width and height
        int size;
        int mode;
        switch (theLayoutParams.width) {
            case LinearLayout.LayoutParams.WRAP_CONTENT:
                size = 0;
                mode = View.MeasureSpec.UNSPECIFIED;
                break;
            // Margins are subtracted only when the parent is a vertical LinearLayout; a parent
            // width of 1080 with left and right margins of 16 gives EXACTLY 1048. Any other parent
            // gives its full measured width, and margins are ignored.
            case LinearLayout.LayoutParams.MATCH_PARENT:
                //Check if we are the child of a vertical linear layout
                if(viewToMeasure.getParent() instanceof LinearLayout && ((LinearLayout)viewToMeasure.getParent()).getOrientation() == LinearLayout.VERTICAL) {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) viewToMeasure.getLayoutParams();
                    size = ((View)viewToMeasure.getParent()).getMeasuredWidth() - p.leftMargin - p.rightMargin;
                    mode = View.MeasureSpec.EXACTLY;
                } else {
                    size = ((View)viewToMeasure.getParent()).getMeasuredWidth();
                    mode = View.MeasureSpec.EXACTLY;
                }
                break;
            default:
                size =  theLayoutParams.width;
                mode = View.MeasureSpec.EXACTLY;
        }

        int widthSpec = View.MeasureSpec.makeMeasureSpec(size, mode);

        // size and mode are reused for the height.
        switch (theLayoutParams.height) {
            case LinearLayout.LayoutParams.WRAP_CONTENT:
                size = 0;
                mode = View.MeasureSpec.UNSPECIFIED;
                break;
            // Mirrors the width case: margins are subtracted from the parent's measured height
            // only inside a horizontal LinearLayout.
            case LinearLayout.LayoutParams.MATCH_PARENT:
                //Check if we are the child of a horizontal linear layout
                if(viewToMeasure.getParent() instanceof LinearLayout && ((LinearLayout)viewToMeasure.getParent()).getOrientation() == LinearLayout.HORIZONTAL) {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) viewToMeasure.getLayoutParams();
                    size = ((View)viewToMeasure.getParent()).getMeasuredHeight() - p.topMargin - p.bottomMargin;
                    mode = View.MeasureSpec.EXACTLY;
                } else {
                    size = ((View)viewToMeasure.getParent()).getMeasuredHeight();
                    mode = View.MeasureSpec.EXACTLY;
                }
                break;
            default:
                size = theLayoutParams.height;
                mode = View.MeasureSpec.EXACTLY;
        }

        int heightSpec = View.MeasureSpec.makeMeasureSpec(size, mode);

        // Determine how big this view wants to be given its current contents and our constraints
        viewToMeasure.measure(widthSpec, heightSpec);
    }

    /**
     * Estimates the height of the on-screen button bar as the real display height minus the usable
     * height; for example, real 1920 and usable 1794 give 126 px. Returns 0 when nothing is
     * hidden, and always 0 below API 17, where getRealMetrics does not exist.
     */
    @SuppressLint("NewApi")
    public static int getSoftButtonsBarHeight(Context context) {
        // getRealMetrics is only available with API 17 and +
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = ((Activity) context).getWindowManager();

            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            // The same metrics object is refilled here, which is why usableHeight is copied out
            // before this call.
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        return 0;
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels; getIdentifier returns 0 when the
     * resource is absent, and the result then stays 0. Unlike its neighbours this is an instance
     * method, so callers need an EMDrawingUtils object.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = ((Activity)context).getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = ((Activity)context).getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Compares widths only, so an image that is too tall but fits in width returns false. A null
     * bitmap also returns false, but maxSize must not be null.
     */
    public static boolean imageNeedsResize(Bitmap bmImg, EMSize maxSize) {
        if(bmImg != null && bmImg.getWidth() > maxSize.getWidth()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scales both sides by maxWidth divided by the image width, keeping the aspect ratio and
     * flooring each side; 2000x1500 with a maximum width of 1000 gives a ratio of 0.5 and
     * 1000x750. The height in maxSize is ignored, and a narrower image is scaled up, so check
     * imageNeedsResize first.
     */
    public static Bitmap handleImageSize(Bitmap bmImg, EMSize maxSize) {
        float newRatio  = Math.abs((float)maxSize.getWidth() / (float)bmImg.getWidth());
        int newWidth = bmImg.getWidth();
        int newHeight = bmImg.getHeight();
        Bitmap bmResize = Bitmap.createScaledBitmap(bmImg, (int)Math.floor((float)newWidth * newRatio), (int)Math.floor((float)newHeight * newRatio), true);
        return bmResize;
    }

    /**
     * Reports the bitmap's in-memory allocation size, not the size of an encoded file; 3,000,000
     * bytes gives about 2929.69 in KB and 2.86 in MB.
     */
    public static Double getBitmapFileSize(Bitmap bmImg, SizeUnit unit) {
        long sizeBytes = BitmapCompat.getAllocationByteCount(bmImg);
        Double size;

        switch (unit) {
            case Bytes:
                size = Double.valueOf(sizeBytes);
                break;
            case KB:
                size = (double)sizeBytes / 1024d;

                break;
            case MB:
                size = sizeBytes / 1048576d;
                break;
            default:
                size = Double.valueOf(sizeBytes);
        }

        return size;
    }

    /**
     * Accepts only a BitmapDrawable; any other drawable throws ClassCastException at the cast.
     * Width and height are applied as given, so the aspect ratio is not kept.
     */
    public static Drawable resizeDrawable(Context context, Drawable drawableImg, int width, int height) {
        // Get bitmap from the drawable
        Bitmap bitmap = ((BitmapDrawable) drawableImg).getBitmap();
        Bitmap bmResizeImg = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return new BitmapDrawable(context.getResources(), bmResizeImg);
    }

    /**
     * Does nothing when the view's layout params carry no margins. Otherwise it sets all four
     * margins in pixels and requests a layout so they take effect.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    public static Path roundedRect(RectF rect, float rx, float ry, boolean inverse) {
        return roundedRect(rect.left, rect.top, rect.right, rect.bottom, rx, ry, inverse);
    }

    /**
     * Builds a closed path around the rectangle with quadratic-curve corners of radii rx and ry.
     * Each radius is clamped between 0 and half the width or height, so straight segments never go
     * negative. For example, 100x40 with rx 30 and ry 30 keeps rx at 30, clamps ry to 20, and
     * leaves a top edge 40 wide and sides of zero height. With inverse set, only the top corners
     * are rounded.
     */
    public static Path roundedRect(float left, float top, float right, float bottom, float rx, float ry, boolean inverse){
        Path path = new Path();
        if (rx < 0) rx = 0;
        if (ry < 0) ry = 0;
        float width = right - left;
        float height = bottom - top;
        if (rx > width / 2) rx = width / 2;
        if (ry > height / 2) ry = height / 2;
        float widthMinusCorners = (width - (2 * rx));
        float heightMinusCorners = (height - (2 * ry));

        // Starts on the right edge just below the top-right corner. It then runs left along the
        // top, down the left side, right along the bottom and back up, using relative moves
        // throughout.
        path.moveTo(right, top + ry);
        path.rQuadTo(0, -ry, -rx, -ry);//top-right corner
        path.rLineTo(-widthMinusCorners, 0);
        path.rQuadTo(-rx, 0, -rx, ry); //top-left corner
        path.rLineTo(0, heightMinusCorners);

        if (inverse) {
            // Square bottom corners: goes down the remaining ry, across the full width and back up
            // ry, so the path ends where the rounded branch would.
            path.rLineTo(0, ry);
            path.rLineTo(width, 0);
            path.rLineTo(0, -ry);
        }
        else{
            path.rQuadTo(0, ry, rx, ry);//bottom-left corner
            path.rLineTo(widthMinusCorners, 0);
            path.rQuadTo(rx, 0, rx, -ry); //bottom-right corner
        }

        path.rLineTo(0, -heightMinusCorners);
        path.close();//Given close, last lineto can be removed.

        return path;
    }

    /**
     * Multiplies the color's existing alpha by the factor and truncates, keeping the RGB values;
     * opaque 255 with 0.5 gives 127. The factor is meant to be between 0 and 1 so that alpha stays
     * between 0 and 255.
     */
    public static int getTransparentColor(int color, float alpha){
        return Color.argb((int) (Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A StateListDrawable uses the first entry whose states match. Disabled therefore comes first,
     * then enabled-and-pressed, then the empty state set, which matches everything else. All three
     * Integer colors are unboxed, so none may be null.
     */
    public static StateListDrawable makeSelector(Context context, Integer disabledColor, Integer defaultColor, Integer pressedColor) {
        StateListDrawable res = new StateListDrawable();

        // Special states get put ahead of the most generic

        res.addState(new int[]{-android.R.attr.state_enabled}, getRoundedRectShapeDrawable(context, disabledColor));
        res.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, getRoundedRectShapeDrawable(context, pressedColor));
        res.addState(new int[]{}, getRoundedRectShapeDrawable(context, defaultColor));

        return res;
    }

    /**
     * Also uses the first match, so disabled wins over pressed and pressed over selected. Selected
     * and unselected both map to defaultColor and together cover every remaining state. The colors
     * are unboxed, so none may be null.
     */
    public static ColorStateList makeColorStateListSelector(Context context, Integer disabledColor, Integer defaultColor, Integer pressedColor) {
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled }, // disabled
                new int[] { android.R.attr.state_pressed }, // pressed
                new int[] { android.R.attr.state_selected }, // selected
                new int[] { -android.R.attr.state_selected } // unselected
        };

        int[] colors = new int[] {
                disabledColor,
                pressedColor,
                defaultColor,
                defaultColor
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Builds a filled rectangle with 5 dp corners converted through dpToPx.
     */
    public static GradientDrawable getRoundedRectShapeDrawable(Context context, int color) {
        GradientDrawable shape =  new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(dpToPx(context, 5));
        shape.setColor(color);
        return shape;
    }

}
