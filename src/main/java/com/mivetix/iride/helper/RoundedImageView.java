package com.mivetix.iride.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mivetix.iride.R;

/**
 * An ImageView drawn inside a circle (shape "circle", the default) or a rectangle with rounded
 * corners (shape "round"), with a border of border_width in border_color along the edge.
 */
public class RoundedImageView extends ImageView {

    /**
     * Any shape value other than this one draws the rounded rectangle.
     */
    private static final int SHAPE_CIRCLE = 0;

    /** The corner radius of shape "round", as a part of the shorter side. */
    private static final float CORNER_FRACTION = 0.2f;

    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mShape = SHAPE_CIRCLE;
    private float mBorderWidth;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // The border is white with no width unless the layout sets border_color and border_width.
        mBorderPaint.setColor(Color.WHITE);
        if (attrs != null) {
            // defStyle serves as the default style attribute; no default style resource is given.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
            mBorderPaint.setColor(a.getColor(R.styleable.RoundedImageView_border_color, Color.WHITE));
            mBorderWidth = a.getDimension(R.styleable.RoundedImageView_border_width, 0);
            mShape = a.getInt(R.styleable.RoundedImageView_shape, SHAPE_CIRCLE);
            a.recycle();
        }
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    /**
     * The image is clipped to the shape; the border is stroked on the shape's edge with twice its
     * width, so the half inside the clip is border_width wide.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The path is rebuilt on every draw, so it follows size changes.
        mPath.reset();
        if (mShape == SHAPE_CIRCLE) {
            // The circle fits the shorter side, centred: a 100 by 60 view gets radius 30 at (50,
            // 30).
            mPath.addCircle(width / 2, height / 2, Math.min(width, height) / 2, Path.Direction.CW);
        } else {
            // Example: a 100 by 60 view gets corners of radius 12.
            float radius = Math.min(width, height) * CORNER_FRACTION;
            mRect.set(0, 0, width, height);
            mPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        }
        // The clip must be undone after drawing; restoreToCount drops it even if more saves were
        // made.
        int saved = canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        // A width of 0, the default, draws no border.
        if (mBorderWidth > 0) {
            mBorderPaint.setStrokeWidth(mBorderWidth * 2);
            canvas.drawPath(mPath, mBorderPaint);
        }
        canvas.restoreToCount(saved);
    }
}
