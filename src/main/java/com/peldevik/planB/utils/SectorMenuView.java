/*
 * Draws a filled circle (white unless recoloured) that grows from the bottom centre of the view,
 * and fans adapter-supplied child views out along an upper half-circle around that same point.
 * setAdapter adds one child per item and fixes the angular step, while onMeasure fixes the size,
 * the centre and the final item radius. openMenu and closeMenu animate mCurBkgRadius, which onDraw
 * reads, and mCurItemRadius, which onLayout uses to place and fade the children, redrawing or
 * relaying out on every frame. Registered listeners are told when each animation set ends.
 */
package com.peldevik.planB.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * 扇形菜单
 */
public class SectorMenuView extends FrameLayout {
    private SectorMenuAdapter mAdapter;
    private Point mCenterPoint;
    /**
     * Animated radii: each mCur value moves between 0 and its matching mMax value during openMenu
     * and closeMenu.
     */
    private float mCurBkgRadius;
    private float mCurItemRadius;
    private float mMaxBkgRadius;
    private float mMaxItemRadius;
    private Paint mPaint;
    /**
     * Angular step between neighbouring items, in radians; set by setAdapter.
     */
    private double mAngle;

    private OnMenuOpenedListener mMenuOpenedListener;
    private OnMenuClosedListener mMenuClosedListener;

    public SectorMenuView(Context context) {
        this(context, null);
    }

    public SectorMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectorMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);

        float width = getResources().getDisplayMetrics().widthPixels * 0.8f;
        double tempRadius = width / 2.0;
        // Same radius onMeasure uses as the height: on a 1080 px wide screen the width is 864,
        // half is 432, and 432·√2 ≈ 610.9.
        mMaxBkgRadius = (float) Math.sqrt(Math.pow(tempRadius, 2) + Math.pow(tempRadius, 2));

        // FrameLayout skips onDraw by default; without this the circle would never be drawn.
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        double width = getResources().getDisplayMetrics().widthPixels * 0.8f;
        double tempRadius = width / 2.0;
        double height = Math.sqrt(Math.pow(tempRadius, 2) + Math.pow(tempRadius, 2));
        // The size ignores the measure specs; on a 1080 px screen it is 864 × 611.
        setMeasuredDimension((int) (width + 0.5), (int) (height + 0.5));

        width = width - getPaddingRight() - getPaddingLeft();
        height = height - getPaddingTop() - getPaddingBottom();


        // Items stop 50 px inside half the content width, for example 432 − 50 = 382 with no
        // padding.
        mMaxItemRadius = (float) (width / 2.0 - 50);

        int centerX = (int) (width / 2.0 + getPaddingLeft() + 0.5);
        // The centre sits on the bottom edge of the content area, so the circle and the items show
        // only as an upper half.
        int centerY = (int) (height + getPaddingTop() + 0.5);
        mCenterPoint = new Point(centerX, centerY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // For three items mAngle is π/4, giving angles 3π/4, π/2 and π/4, which are left, top
            // and right of the centre; y is subtracted because screen y grows downward.
            double angle = Math.PI - mAngle * (i + 1);
            int x = (int) (mCenterPoint.x + mCurItemRadius * Math.cos(angle));
            int y = (int) (mCenterPoint.y - mCurItemRadius * Math.sin(angle));
            // Each child is centred on its point, using the size measured in FrameLayout's
            // onMeasure.
            child.layout(x - child.getMeasuredWidth() / 2, y - child.getMeasuredHeight() / 2,
                    x + child.getMeasuredWidth() / 2, y+child.getMeasuredHeight() / 2 );

            // Children fade in as they move outward and are fully opaque only at mMaxItemRadius.
            child.setAlpha(mCurItemRadius / mMaxItemRadius);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Children are drawn after onDraw, so the circle sits behind the items.
        canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, mCurBkgRadius, mPaint);
        super.onDraw(canvas);
    }

    public void setAdapter(SectorMenuAdapter adapter) {
        this.mAdapter = adapter;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            addView(mAdapter.getView(i, null, this));
        }
        // Splitting π into count + 1 equal steps keeps the items off both horizontal ends of the
        // half-circle.
        mAngle = Math.PI / (mAdapter.getCount() + 1);
    }

    /**
     * 设置后台背景颜色
     */

    public void setBackgroudColor(int color) {
        mPaint.setColor(color);
    }

    /**
     * 设置后台背景颜色
     */
    @Override
    public void setBackgroundResource(int color) {
        // Takes a colour resource id and only recolours the circle; super is not called, so the
        // view's own background stays unchanged.
        mPaint.setColor(ContextCompat.getColor(getContext(), color));
    }

    public void openMenu(){
        // Fallback when onMeasure has not run yet: a third of the screen width minus the
        // horizontal padding.
        if(mMaxItemRadius == 0){
            mMaxItemRadius = getResources().getDisplayMetrics().widthPixels / 3f - getPaddingRight() - getPaddingLeft();
        }
        ValueAnimator bkgAnimator = ValueAnimator.ofFloat(0, mMaxBkgRadius).setDuration(300);
        bkgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurBkgRadius = (float)animation.getAnimatedValue();
                invalidate();
            }
        });
        // Runs after the background animator finishes; the overshoot briefly carries items past
        // mMaxItemRadius before they settle.
        ValueAnimator itemAnimator = ValueAnimator.ofFloat(0, mMaxItemRadius).setDuration(300);
        itemAnimator.setInterpolator(new OvershootInterpolator(2));   //回弹插值器
        itemAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurItemRadius = (float)animation.getAnimatedValue();
                requestLayout();
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(bkgAnimator, itemAnimator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // closeMenu leaves the view invisible at alpha 0, so both are restored before
                // anything animates.
                setAlpha(1);
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (mMenuOpenedListener != null) {
                    mMenuOpenedListener.opened();
                }
            }
        });
        set.start();
    }

    public void closeMenu(){
        ValueAnimator itemAnimator = ValueAnimator.ofFloat(mMaxItemRadius, 0).setDuration(300);
        itemAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurItemRadius = (float)animation.getAnimatedValue();
                requestLayout();
            }
        });
        itemAnimator.setInterpolator(new AnticipateInterpolator(2));  //预回弹插值器
        ValueAnimator bkgAnimator = ValueAnimator.ofFloat(mMaxBkgRadius, 0).setDuration(300);
        bkgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurBkgRadius = (float)animation.getAnimatedValue();
                invalidate();
            }
        });
        ObjectAnimator alpHaAnimator = ObjectAnimator.ofFloat(this,"alpha",1,0).setDuration(250);
        AnimatorSet set = new AnimatorSet();
        // Items first retract with an anticipating pull-out, then the circle shrinks while the
        // whole view fades within 250 ms of that 300 ms.
        set.play(itemAnimator).before(bkgAnimator);
        set.play(bkgAnimator).with(alpHaAnimator);
        set.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if(mMenuClosedListener != null){
                    mMenuClosedListener.closed();
                }
                // The view is hidden only after the closed callback has run.
                setVisibility(INVISIBLE);
            }
        });
        set.start();
    }

    public void setOnMenuOpenedListener(OnMenuOpenedListener menuOpenedListener){
        mMenuOpenedListener = menuOpenedListener;
    }
    public void setOnMenuClosedListener(OnMenuClosedListener menuClosedListener){
        mMenuClosedListener = menuClosedListener;
    }

    public interface OnMenuOpenedListener{
        void opened();
    }
    public interface OnMenuClosedListener{
        void closed();
    }

    /**
     * Base adapter for the menu: subclasses supply the count and build each item in createView,
     * while getItem and getItemId return fixed placeholders.
     */
    public abstract static class SectorMenuAdapter extends BaseAdapter  {
        @Override
        public abstract int getCount();

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // setAdapter always passes a null convertView, so createView must build a fresh view
            // on each call.
            return createView(position, convertView, parent);
        }

        protected abstract View createView(int position, View convertView, ViewGroup parent);
    }
}
