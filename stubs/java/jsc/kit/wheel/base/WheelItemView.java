// Stand-in for JSCKit's wheel library (jsc.kit.wheel): one scrollable column of items, built on the
// platform NumberPicker; reports the index the user scrolls to.
package jsc.kit.wheel.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class WheelItemView extends FrameLayout {

    public interface OnSelectedListener {
        void onSelected(Context context, int selectedIndex);
    }

    private final NumberPicker picker;
    private OnSelectedListener listener;

    public WheelItemView(Context context) {
        this(context, null);
    }

    public WheelItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        picker = new NumberPicker(context);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        picker.setOnValueChangedListener((p, oldVal, newVal) -> {
            if (listener != null) listener.onSelected(getContext(), newVal);
        });
    }

    public void setItems(IWheel[] items) {
        String[] texts = new String[items == null || items.length == 0 ? 1 : items.length];
        texts[0] = "";
        for (int i = 0; items != null && i < items.length; i++) texts[i] = items[i] == null ? "" : items[i].getShowText();
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(texts.length - 1);
        picker.setDisplayedValues(texts);
        picker.setValue(0);
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int index) {
        if (index >= picker.getMinValue() && index <= picker.getMaxValue()) picker.setValue(index);
    }
}
