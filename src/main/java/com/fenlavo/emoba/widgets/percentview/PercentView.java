/*
 * Draws a square ring chart sized from the view's width alone. It can fill a disc behind a round
 * image cut from a drawable resource or an image file, draw a full background ring, lay colored
 * arcs end to end, and center two lines of text. Stroke and text sizes are recomputed from the
 * width on every draw. Among the setters, only setPercentages calls invalidate, so other changes
 * appear on the next redraw.
 */
package com.fenlavo.emoba.widgets.percentview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.fenlavo.emoba.utils.ExifUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PercentView extends View {

    RectF rect;
    RectF innerRect;
    Paint paint;
    Paint textPaint;

    private String displayNumber = "";
    private String displayLabel = "";
    private int displayLabelColor = Color.LTGRAY;
    private int displayNumberColor = Color.WHITE;
    private boolean fillCenter = false;

    float percentage1 = 0;
    float percentage2 = 0;
    float percentage3 = 0;

    float angle1 = 0;
    float angle2 = 0;
    float angle3 = 0;

    float refAngle1 = 0;
    float refAngle2 = 0;
    float refAngle3 = 0;

    Paint bgpaint;
    private boolean useBackground = false;
    /**
     * Color.WHITE is 0xFFFFFFFF, which is -1 as an int. Without attributes this matches the
     * no-resource value that onDraw checks.
     */
    private int centerBackground = Color.WHITE;
    private int centerBackgroundColor = Color.GRAY;
    private int circleBgColor = Color.GRAY;
    int initialAngle = 0;
    /**
     * Drawn in list order. setPieces copies the list but shares the piece objects, whose
     * sweepAngle onDraw overwrites.
     */
    private List<PercentViewPiece> pieces = new ArrayList<PercentViewPiece>();

    private boolean useCircleBackground = false;

    /**
     * The first three sizes are replaced on every draw with a nonzero width. The two widths below
     * come from attributes or stay at 28.
     */
    private int circleWidth = 28;
    private int percentTextSize = 95;
    private int percentLabelSize = 35;
    private int backgroundCircleWidth = 28;
    private int pieceWidth = 28;

    private File centerBackgroundImageFile = null;

    public PercentView(Context context) {
        super(context);
        init();
    }

    public PercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PercentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        init();
        // init() runs first so the paints exist, and the attributes are then read over the field
        // defaults.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.PercentView,
            0, 0
        );
        try {
            // -1 marks that no center drawable was given. Any real resource id turns on the filled
            // disc.
            centerBackground = a.getResourceId(R.styleable.PercentView_centerBackground, -1);
            centerBackgroundColor = a.getColor(R.styleable.PercentView_centerBackgroundColor, getResources().getColor(R.color.transparent));
            if( centerBackground != -1 ){
                useBackground = true;
            }


            backgroundCircleWidth = a.getInt(R.styleable.PercentView_backgroundCircleWidth, 28);
            pieceWidth = a.getInt(R.styleable.PercentView_pieceWidth, 28);

            // getString returns null when the attribute is absent, and onDraw then skips that
            // line. The empty-string default survives only the one-argument constructor.
            displayNumber = a.getString(R.styleable.PercentView_displayNumber);
            displayNumberColor = a.getColor(R.styleable.PercentView_displayNumberColor, getResources().getColor(R.color.colorLightGray));
            displayLabel = a.getString(R.styleable.PercentView_displayLabel);
            displayLabelColor = a.getColor(R.styleable.PercentView_displayLabelColor, getResources().getColor(R.color.colorLightGray));
        } finally {
            // recycle in finally returns the TypedArray even if a lookup throws.
            a.recycle();
        }
    }

    private void init() {
        paint = new Paint();
        textPaint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        bgpaint = new Paint();
        bgpaint.setColor(centerBackgroundColor);
        bgpaint.setAntiAlias(true);
        bgpaint.setStyle(Paint.Style.FILL);

        rect = new RectF();
        innerRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();// width of the view


        int centre = w / 2;
        int strokeWidth = pieceWidth;

        if( w > 0 ){
            // Example: w=240 gives a 20px ring stroke, 60px number text and 26px label text, since
            // integer division drops the remainder.
            circleWidth = w / 12;
            percentTextSize = w / 4;
            percentLabelSize = w / 9;
        }

        // Only the width is used, so the chart is a w-by-w square whatever the view's height.
        rect.set(0 + 0, 0 + 0, w + 0, w + 0);
        // A stroke is centered on its path, so the 15px inset leaves room for strokes up to 30px,
        // such as the default 28.
        innerRect.set(15, 15, w - 15, w - 15);
        paint.setStrokeWidth(circleWidth);

        if( useBackground ){
            // Drawn before the bitmaps, so they lie on top of it. -90 starts the arc at 12
            // o'clock.
            bgpaint.setColor(centerBackgroundColor);
            canvas.drawArc(rect, -90, 360, true, bgpaint);
            if( centerBackground != -1 ){
                // The drawable is scaled to a square of w minus twice the piece width and drawn at
                // that width's offset. At w=240 with 28, it is 184px placed at 28,28.
                Bitmap centerBitmap = EMDrawingUtils.getCircleBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource( this.getResources(), centerBackground ), w - strokeWidth*2, w - strokeWidth*2, false));
                canvas.drawBitmap(centerBitmap, strokeWidth, strokeWidth, paint);
            }
            if( centerBackgroundImageFile != null ){
                // decodeFile returns null for an unreadable file, and nothing is drawn then.
                // The crop x is kept inside the image. For example, at w=240 the crop
                // x is (width - 460)/2, moved to 0 for images narrower than 460px.
                Bitmap fileBitmap = BitmapFactory.decodeFile(centerBackgroundImageFile.getPath());
                if( fileBitmap != null ){
                    // crop a square of the image's shorter side, then scale, rotate and round it
                    int side = Math.min(fileBitmap.getWidth(), fileBitmap.getHeight());
                    // The upper bound keeps the square inside the image. A 1000x800 image has side
                    // 800 and crop x of min(270, 200) = 200. A portrait image always gets x 0, and
                    // y is always 0, so it keeps its top square.
                    Bitmap centerBitmap = EMDrawingUtils.getCircleBitmap( ExifUtil.rotateBitmap(centerBackgroundImageFile.getPath(), Bitmap.createScaledBitmap(Bitmap.createBitmap(
                            fileBitmap,
                            Math.max(0, Math.min((fileBitmap.getWidth() - (int)((w - strokeWidth*2)*2.5))/2, fileBitmap.getWidth() - side)),
                            0,
                            side,
                            side
                    ), w - strokeWidth*2, w - strokeWidth*2, false)));
                    canvas.drawBitmap(centerBitmap, strokeWidth, strokeWidth, paint);
                }
            }
        }
        if( useCircleBackground ){
            // The ring uses its own width and is drawn before the pieces, so they cover it.
            paint.setColor(circleBgColor);
            paint.setStrokeWidth(backgroundCircleWidth);
            canvas.drawArc(innerRect, 0, 360, false, paint);
        }

        paint.setStrokeWidth(pieceWidth);

        // each piece starts where the previous one ended
        float currStartAngle = 0;
        // Example: initialAngle -90 with currAngle values 90 then 45 gives arcs from -90 to 0 and
        // from 0 to 45, in degrees clockwise from 3 o'clock.
        for(int i = 0, len = pieces.size(); i < len; i++){
            PercentViewPiece piece = pieces.get(i);
            paint.setColor(piece.color);
            if(i == 0){
                currStartAngle = initialAngle;
            } else {
                currStartAngle += pieces.get(i-1).currAngle;
            }
            // sweepAngle is overwritten with this piece's start angle. Only currAngle sets how far
            // the arc runs.
            piece.sweepAngle = currStartAngle;
            canvas.drawArc(innerRect, piece.sweepAngle, piece.currAngle, false, paint);
        }

        if (displayNumber != null){
            textPaint.setStrokeWidth(0);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(displayNumberColor);

            // text size in pixels
            textPaint.setTextSize(percentTextSize);
            // center the text in the arc
            canvas.drawText(displayNumber, centre, (w/5*2) + textPaint.getTextSize() / 3, textPaint);
        }
        if (displayLabel != null) {
            textPaint.setStrokeWidth(0);
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(displayLabelColor);

            textPaint.setTextSize(percentLabelSize);

            // At w=240 the label baseline is 160 plus a third of 26, about 168.7, below the
            // number.
            canvas.drawText(displayLabel, centre, (w/3*2) + textPaint.getTextSize() / 3, textPaint);
        }
    }

    /**
     * updateAngles turns fractions into degrees, so 0.25 becomes 90.
     */
    public void setPercentages(float per1, float per2, float per3){
        this.percentage1 = per1;
        this.percentage2 = per2;
        this.percentage3 = per3;
        updateAngles();
        invalidate();
    }

    public void setDisplayNumber(int percent, boolean includePercent){
        // For example, 42 with includePercent gives "42%". No redraw is requested.
        this.displayNumber = percent + (includePercent ? "%" : "");
    }
    public void setDisplayLabel(String label){
        this.displayLabel = label;
    }

    public void setFillCenter(boolean fillCenter) {
        this.fillCenter = fillCenter;
    }

    /**
     * A null list throws NullPointerException from addAll after the old pieces are already
     * cleared.
     */
    public void setPieces(List<PercentViewPiece> pieces) {
        this.pieces.clear();
        this.pieces.addAll(pieces);
    }

    public void setInitialAngle(int initialAngle) {
        this.initialAngle = initialAngle;
    }

    private void updateAngles(){
        angle1 = percentage1*360;
        angle2 = percentage2*360;
        angle3 = percentage3*360;
    }

    public void setRefAngles(float refAngle1, float refAngle2, float refAngle3){
        this.refAngle1 = refAngle1;
        this.refAngle2 = refAngle2;
        this.refAngle3 = refAngle3;
    }

    public void setUseBackground(boolean useBackground) {
        this.useBackground = useBackground;
    }
    public void setUseCircleBackground(boolean useCircleBackground) {
        this.useCircleBackground = useCircleBackground;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        setUseBackground(true);
        this.centerBackgroundColor = backgroundColor;
    }

    public void setBackgroundCircleColor(int bgColor) {
        setUseCircleBackground(true);
        this.circleBgColor = bgColor;
    }

    /**
     * This does not set useBackground, so the drawable appears only once the disc is turned on.
     */
    public void setCenterBackground(int centerBackground) {
        this.centerBackground = centerBackground;
    }

    public void setCenterBackgroundImageFile(File centerBackgroundImageFile) {
        this.centerBackgroundImageFile = centerBackgroundImageFile;
    }

    public void setDisplayLabelColor(int color) {
        this.displayLabelColor = color;
    }

    public void setDisplayNumberColor(int displayNumberColor) {
        this.displayNumberColor = displayNumberColor;
    }

    /**
     * Pieces, text, colors and flags are kept. init() builds new paints and rects, and the disc
     * paint takes the current centerBackgroundColor.
     */
    public void reset(){
        // Angles
        this.percentage1 = 0;
        this.percentage2 = 0;
        this.percentage3 = 0;

        this.angle1 = 0;
        this.angle2 = 0;
        this.angle3 = 0;

        init();
        this.requestLayout();
    }
}
