package com.module.videoplayer.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Subtitle line drawn twice: first as a stroke of the border width and colour, then filled in the
 * text colour over it. Mirror mode flips it horizontally with the video.
 */
public class SubtitleTextView extends TextView {
    /**
     * At zero or below, onDraw skips the outline pass and draws the text once.
     */
    private float borderWidth = 0.0f;
    private int borderColor = Color.BLACK;
    private boolean drawingBorder = false;

    public SubtitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setMirror(boolean mirror) {
        // Scale -1 mirrors around the pivot, which is the view's centre unless set otherwise, so
        // the line stays in place.
        setScaleX(mirror ? -1.0f : 1.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (borderWidth > 0) {
            // Changing the colour while drawing would ask for another draw; invalidate() is held
            // back until both passes are done.
            drawingBorder = true;
            ColorStateList textColors = getTextColors();
            Paint paint = getPaint();
            setTextColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            super.onDraw(canvas);
            // The whole colour list goes back, not just the current colour, so state colours are
            // kept.
            setTextColor(textColors);
            // The final super.onDraw must fill; left at STROKE, the text would show only as an
            // outline.
            paint.setStyle(Paint.Style.FILL);
            drawingBorder = false;
        }
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        if (!drawingBorder) {
            super.invalidate();
        }
    }
}
