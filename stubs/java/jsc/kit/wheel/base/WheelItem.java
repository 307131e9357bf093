// Stand-in for JSCKit's wheel library (jsc.kit.wheel): a wheel item holding its text (Parcelable, so
// arrays of it travel in a Bundle).
package jsc.kit.wheel.base;

import android.os.Parcel;
import android.os.Parcelable;

public class WheelItem implements IWheel, Parcelable {
    private final String showText;

    public WheelItem(String showText) {
        this.showText = showText;
    }

    @Override
    public String getShowText() {
        return showText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(showText);
    }

    public static final Creator<WheelItem> CREATOR = new Creator<WheelItem>() {
        @Override
        public WheelItem createFromParcel(Parcel in) {
            return new WheelItem(in.readString());
        }

        @Override
        public WheelItem[] newArray(int size) {
            return new WheelItem[size];
        }
    };
}
