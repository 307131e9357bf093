/* Stand-in for SoulPlanet (me.haowen.soulplanet) SoulPlanetsView: lays the adapter's views out on a slowly turning sphere. */
package me.haowen.soulplanet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import me.haowen.soulplanet.adapter.PlanetAdapter;

public class SoulPlanetsView extends ViewGroup {
    private PlanetAdapter adapter;
    private double angle;

    public SoulPlanetsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PlanetAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) addView(adapter.getView(getContext(), i, this));
        requestLayout();
    }

    public PlanetAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Children sit on a Fibonacci sphere turned by angle around the vertical axis; nearer ones are larger and drawn on top. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = getChildCount();
        float radius = Math.min(r - l, b - t) / 2.5f;
        float cx = (r - l) / 2f, cy = (b - t) / 2f;
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            double y = n == 1 ? 0 : 1 - 2.0 * i / (n - 1);
            double ring = Math.sqrt(1 - y * y);
            double phi = i * Math.PI * (3 - Math.sqrt(5)) + angle;
            double x = Math.cos(phi) * ring, z = Math.sin(phi) * ring;
            float scale = (float) (0.6 + 0.4 * (z + 1) / 2);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setAlpha(scale);
            child.setZ(scale);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            int left = (int) (cx + x * radius - w / 2f), top = (int) (cy + y * radius - h / 2f);
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(turn);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(turn);
        super.onDetachedFromWindow();
    }

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            angle += 0.02;
            requestLayout();
            postDelayed(this, 40);
        }
    };
}
