/* Stand-in for the Easemob IM SDK (io.hyphenate:hyphenate-chat), whose native library and IM cloud cannot run here: called members only. */
package com.hyphenate;

public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
