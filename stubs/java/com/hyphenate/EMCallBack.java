/* Stand-in for the Easemob IM SDK (io.hyphenate:hyphenate-chat), whose native library and IM cloud cannot run here: called members only. */
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);
}
