/* Stand-in for MXImagePicker's picker item (not served): one image file on the device. */
package com.mx.imgpicker;

public final class MXItem {
    private final String path;

    public MXItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
