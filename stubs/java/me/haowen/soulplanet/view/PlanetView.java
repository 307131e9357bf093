/* Stand-in for SoulPlanet (me.haowen.soulplanet) PlanetView: a star dot with its sign and match label. */
package me.haowen.soulplanet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class PlanetView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String sign = "";
    private String matchPercent = "";
    private String matchText = "";
    private int starColor = Color.WHITE;
    private int matchColor = Color.WHITE;
    private boolean hasShadow;

    public PlanetView(Context context) {
        super(context);
    }

    public void setSign(String sign) {
        this.sign = sign;
        invalidate();
    }

    public String getSign() {
        return sign;
    }

    /** Colours come as 0xRRGGBB; they are drawn opaque. */
    public void setStarColor(int color) {
        starColor = 0xFF000000 | color;
        invalidate();
    }

    public void setHasShadow(boolean hasShadow) {
        this.hasShadow = hasShadow;
        invalidate();
    }

    public void setMatch(String percent, String text) {
        matchPercent = percent;
        matchText = text;
        invalidate();
    }

    public void setMatchColor(int color) {
        matchColor = 0xFF000000 | color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float r = Math.min(getWidth(), getHeight()) / 6f;
        float cy = getPaddingTop() + r;
        if (hasShadow) {
            paint.setColor(starColor & 0x55FFFFFF);
            canvas.drawCircle(cx, cy, r * 1.6f, paint);
        }
        paint.setColor(starColor);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r * 1.2f);
        paint.setColor(Color.WHITE);
        canvas.drawText(sign, cx, cy + r * 2.6f, paint);
        paint.setColor(matchColor);
        canvas.drawText(matchPercent + " " + matchText, cx, cy + r * 4f, paint);
    }
}
