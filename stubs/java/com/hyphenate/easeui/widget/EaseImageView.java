/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

/** An image view clipped to its shape: ROUND a circle, RECTANGLE a rectangle with rounded corners. */
public class EaseImageView extends AppCompatImageView {
    public enum ShapeType {
        NONE, ROUND, RECTANGLE
    }

    private int shapeType;
    private int radius;

    public EaseImageView(Context context) {
        super(context);
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
        setClipToOutline(shapeType != ShapeType.NONE.ordinal());
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                if (EaseImageView.this.shapeType == ShapeType.ROUND.ordinal()) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                } else {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            }
        });
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidateOutline();
    }
}
