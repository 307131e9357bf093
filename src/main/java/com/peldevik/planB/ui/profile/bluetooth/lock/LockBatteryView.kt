/*
 * Draws a battery outline, a rounded body plus a small terminal on the right, and fills the body
 * in proportion to batteryLevel. All shapes share one Paint whose style is switched between stroke
 * and fill during each draw. Setting batteryLevel triggers a redraw.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * 电池形状的电量显示视图，填充比例由 [batteryLevel] 决定
 */
class LockBatteryView : View {

    private lateinit var mPaint: Paint
    /**
     * Expected as a fraction from 0 to 1, where 1 means a full body.
     */
    var batteryLevel: Float = 0f
        set(value) {
            field = value
            // Redraws right away, so callers only need to assign a new value.
            invalidate()
        }

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        mPaint = Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG // 抗锯齿
            color = Color.parseColor("#82DEFC")
            strokeWidth = 6f // 线条宽度
            style = Paint.Style.STROKE // 线条样式
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = this.width
        val h = this.height

        val padding = 3f
        // Used as the body's right x coordinate, not as a width: with w = 100 the body runs from x
        // 3 to 85, which leaves room for the terminal.
        val bodyWidth = w - 15f
        val headWidth = 2f
        val inset = 8f
        val radius = 50f

        // Reset on every draw because the fill step below leaves the shared paint in FILL style.
        // Without this reset, later frames would draw the outline as a solid shape.
        with(mPaint) {
            style = Paint.Style.STROKE // 空心
        }

        canvas.drawRoundRect(
            RectF(padding, padding, bodyWidth, h - padding),
            radius,
            radius,
            mPaint
        )
        // The terminal sits at the far right, from x w-5 to w-3, over the middle fifth of the
        // height (40% to 60%).
        canvas.drawRoundRect(
            RectF(w - padding - headWidth, h * 0.4f, w - padding, h * 0.6f),
            radius,
            radius,
            mPaint
        )

        // 绘制电量
        if (batteryLevel > 0f && batteryLevel <= 1f) {
            // Only reached for levels in (0, 1]. At 0, for negatives, or above 1, the body stays
            // empty.
            with(mPaint) {
                style = Paint.Style.FILL // 实心
            }
            // The right edge scales from the left inset. For example, w = 100 and level 0.5 gives
            // 11 + (85 - 8 - 11) * 0.5 = 44.
            canvas.drawRoundRect(
                RectF(
                    padding + inset,
                    padding + inset,
                    padding + inset + (bodyWidth - inset - padding - inset) * batteryLevel,
                    h - padding - inset
                ),
                radius,
                radius,
                mPaint
            )
        }
    }
}
