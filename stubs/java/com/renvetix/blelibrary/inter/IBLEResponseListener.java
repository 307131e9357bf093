/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): the replies WLSAPI hands on. */
package com.renvetix.blelibrary.inter;

public interface IBLEResponseListener {
    void wlsBleConnecting(int code);

    void wlsBleConnectionSucceeded(int code);

    void wlsBleConnectionFailed(int code);

    void wlsCmdTimeOut();

    void wlsUnlock(boolean success, int code);

    void wlsChangePassword(boolean success, int code);

    void wlsPauseUnlock(boolean success, int code);

    void wlsResetCloseLock(boolean success, int code);

    void wlsLock(boolean success, int code);

    void wlsGetToken(byte[] token, String version);

    void wlsSetTime(boolean success, int code);

    void wlsReadLogStart(int count);

    void wlsReadLogProgress(int progress, int openType, int openStatus, long time, byte[] data);

    void wlsGetPower(boolean success, int power);

    void wlsGetLockStatus(int status);

    void wlsDeletePassword(boolean success, int code);

    void wlsSetKeyPassword(boolean success, int code);

    void wlsResetDevice(boolean success, int code);

    void wlsSetOpenDirection(boolean success, int code);

    void wlsSetMotorTorque(boolean success, int code);

    void wlsSetLockDelay(boolean success, int code);

    void wlsRegisterFingerprint(boolean success, int progress);

    void wlsRegisterFingerprintStatus(boolean success, int code);

    void wlsRegisterFingerprintSuccess(boolean success, int code, int id);

    void wlsQueryFingerprint(int number);

    void wlsResetFingerprint(boolean success, int code);

    void wlsDeleteFingerprint(boolean success, int code);

    void wlsFingerprintCheck(boolean success, int code);

    void wlsSetWifiName(boolean success, int code);

    void wlsSetWifiPassword(boolean success, int code);

    void wlsWifiStatus(boolean success, int code);

    void wlsDeleteCardById(boolean success, int code);

    void wlsWriteCardMode(boolean success, int code);

    void wlsUpdateLockDoorInfo(boolean success, int code);

    void wlsWriteCardResult(boolean success, int code, long id);

    void wlsUndefinedFeedback(String cmd, byte[] data);
}
