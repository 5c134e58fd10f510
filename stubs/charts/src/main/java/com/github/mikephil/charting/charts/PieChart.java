package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/** Stand-in for MPAndroidChart's PieChart: one slice per entry, a hole and the centre text. */
public class PieChart extends Chart<PieData> {
    private CharSequence mCenterText = "";
    private float mHoleRadius = 50f;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public PieChart(Context context) { super(context); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public PieChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
        invalidate();
    }

    public CharSequence getCenterText() { return mCenterText; }

    /** The hole's radius in percent of the pie's radius. */
    public void setHoleRadius(float percent) { mHoleRadius = percent; }

    public float getHoleRadius() { return mHoleRadius; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        PieDataSet set = mData.getDataSet();
        float total = 0f;
        for (PieEntry e : set.getEntries()) total += e.getValue();
        float size = Math.min(getWidth(), getHeight());
        float radius = size / 2f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        mBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setStyle(Paint.Style.FILL);
        float angle = -90f;
        for (int i = 0; total > 0f && i < set.getEntryCount(); i++) {
            float sweep = 360f * set.getEntries().get(i).getValue() / total;
            mPaint.setColor(set.getColor(i));
            // Slice space is subtracted as degrees of sweep; MPAndroidChart treats it as a gap in
            // dp between slices.
            canvas.drawArc(mBounds, angle, Math.max(0f, sweep - set.getSliceSpace()), true, mPaint);
            angle += sweep;
        }
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * mHoleRadius / 100f, mPaint);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(radius / 4f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mCenterText.toString(), cx, cy + radius / 12f, mPaint);
    }
}
