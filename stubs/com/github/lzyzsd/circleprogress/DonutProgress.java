// Stand-in for circleprogress's DonutProgress (the one served release has no setText(String)): an unfinished
// ring, the finished arc for progress/max and the text in the middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DonutProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int finishedColor;
    private int unfinishedColor;
    private int textColor;
    private float finishedWidth;
    private float unfinishedWidth;
    private int progress;
    private int max = 100;
    private String text = "";

    public DonutProgress(Context context, AttributeSet attrs) {
        // The styled attributes are only passed to View, unlike the library's DonutProgress, which
        // reads its donut_ colors, widths and progress from XML, so here every color and width
        // stays 0 until its setter is called.
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
    }

    public void setFinishedStrokeColor(int color) { finishedColor = color; invalidate(); }

    public void setUnfinishedStrokeColor(int color) { unfinishedColor = color; invalidate(); }

    public void setTextColor(int color) { textColor = color; invalidate(); }

    public void setFinishedStrokeWidth(float width) { finishedWidth = width; invalidate(); }

    public void setUnfinishedStrokeWidth(float width) { unfinishedWidth = width; invalidate(); }

    public void setProgress(int progress) { this.progress = progress; invalidate(); }

    public int getProgress() { return progress; }

    public void setMax(int max) { this.max = max; invalidate(); }

    public void setText(String text) { this.text = text; invalidate(); }

    public String getText() { return text; }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = Math.max(finishedWidth, unfinishedWidth) / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(unfinishedColor);
        paint.setStrokeWidth(unfinishedWidth);
        canvas.drawOval(oval, paint);
        paint.setColor(finishedColor);
        paint.setStrokeWidth(finishedWidth);
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        canvas.drawText(text, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
    }
}
