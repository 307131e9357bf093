// Stand-in for JSCKit's wheel library (jsc.kit.wheel): a dialog with a title bar, up to five wheel
// columns and cancel / OK buttons. OK calls back with the items selected in each column; a false
// return closes the dialog.
package jsc.kit.wheel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jsc.kit.wheel.base.IWheel;
import jsc.kit.wheel.base.WheelItemView;

public class ColumnWheelDialog<D0 extends IWheel, D1 extends IWheel, D2 extends IWheel, D3 extends IWheel, D4 extends IWheel> extends Dialog {

    public interface OnSelectedChangedListener {
        void onItem0Selected(int index);

        void onItem1Selected(int index);

        void onItem2Selected(int index);

        void onItem3Selected(int index);

        void onItem4Selected(int index);
    }

    public interface OnClickCallBack<D0, D1, D2, D3, D4> {
        boolean callBack(View v, D0 item0, D1 item1, D2 item2, D3 item3, D4 item4);
    }

    private final TextView titleView;
    private final LinearLayout titleBar;
    private final LinearLayout columns;
    private final Button cancelButton;
    private final Button okButton;
    private final IWheel[][] items = new IWheel[5][];
    private final int[] selected = new int[5];
    private OnSelectedChangedListener selectedChangedListener;

    public ColumnWheelDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new LinearLayout(context);
        cancelButton = new Button(context);
        titleView = new TextView(context);
        okButton = new Button(context);
        titleBar.addView(cancelButton);
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        titleBar.addView(okButton);
        columns = new LinearLayout(context);
        root.addView(titleBar);
        root.addView(columns);
        setContentView(root);
        cancelButton.setOnClickListener(v -> dismiss());
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitleBackgroundColor(int color) {
        titleBar.setBackgroundColor(color);
    }

    public void setTitleColor(int titleColor, int cancelColor, int okColor) {
        titleView.setTextColor(titleColor);
        cancelButton.setTextColor(cancelColor);
        okButton.setTextColor(okColor);
    }

    public void setCancelButton(CharSequence text, View.OnClickListener listener) {
        cancelButton.setText(text);
        cancelButton.setOnClickListener(v -> {
            if (listener != null) listener.onClick(v);
            dismiss();
        });
    }

    public void setItems(IWheel[] items0, IWheel[] items1, IWheel[] items2, IWheel[] items3, IWheel[] items4) {
        IWheel[][] all = {items0, items1, items2, items3, items4};
        columns.removeAllViews();
        for (int c = 0; c < 5; c++) {
            items[c] = all[c];
            selected[c] = 0;
            if (all[c] == null) continue;
            final int column = c;
            WheelItemView view = new WheelItemView(getContext());
            view.setItems(all[c]);
            view.setOnSelectedListener((context, index) -> {
                selected[column] = index;
                if (selectedChangedListener == null) return;
                switch (column) {
                    case 0: selectedChangedListener.onItem0Selected(index); break;
                    case 1: selectedChangedListener.onItem1Selected(index); break;
                    case 2: selectedChangedListener.onItem2Selected(index); break;
                    case 3: selectedChangedListener.onItem3Selected(index); break;
                    default: selectedChangedListener.onItem4Selected(index);
                }
            });
            columns.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public void setOnSelectedChangedListener(OnSelectedChangedListener listener) {
        selectedChangedListener = listener;
    }

    @SuppressWarnings("unchecked")
    public void setOKButton(CharSequence text, OnClickCallBack<D0, D1, D2, D3, D4> callBack) {
        okButton.setText(text);
        okButton.setOnClickListener(v -> {
            boolean keep = callBack != null && callBack.callBack(v, (D0) pick(0), (D1) pick(1), (D2) pick(2), (D3) pick(3), (D4) pick(4));
            if (!keep) dismiss();
        });
    }

    private IWheel pick(int column) {
        IWheel[] list = items[column];
        return list == null || list.length == 0 ? null : list[selected[column]];
    }
}
