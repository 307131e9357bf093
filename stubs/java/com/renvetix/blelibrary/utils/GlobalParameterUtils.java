/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): the lock session's values. */
package com.renvetix.blelibrary.utils;

public class GlobalParameterUtils {
    private static final GlobalParameterUtils INSTANCE = new GlobalParameterUtils();

    private String mac;
    private byte[] key;
    private byte[] token;
    private String version;
    private byte power;

    public static GlobalParameterUtils getInstance() {
        return INSTANCE;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /** The 16-byte AES key of the lock. */
    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    /** The session token the lock handed out (4 bytes), sent with every later order. */
    public byte[] getToken() {
        return token;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public byte getPower() {
        return power;
    }

    public void setPower(byte power) {
        this.power = power;
    }
}
