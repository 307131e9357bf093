/*
 * Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): the frames of the lock link.
 * A frame is [command 2 bytes][data length][data][session token 4 bytes], zero-padded to 16-byte blocks and
 * AES/ECB-encrypted with the lock's key (GlobalParameterUtils.key); replies are 16 bytes the same way.
 */
package com.renvetix.blelibrary.utils;

import com.renvetix.blelibrary.mode.Order;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CMDUtils {
    /** The order as the encrypted frame sent to the lock; null while no key is set. */
    public static byte[] exchangeInfo(Order order) {
        GlobalParameterUtils global = GlobalParameterUtils.getInstance();
        if (global.getKey() == null) {
            Logger.show("CMDUtils", "no key set", android.util.Log.ERROR);
            return null;
        }
        byte[] data = order.getData();
        byte[] token = global.getToken() == null ? new byte[4] : global.getToken();
        byte[] frame = new byte[(3 + data.length + 4 + 15) / 16 * 16];
        frame[0] = order.getCommand()[0];
        frame[1] = order.getCommand()[1];
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        System.arraycopy(token, 0, frame, 3 + data.length, 4);
        return aes(Cipher.ENCRYPT_MODE, frame, global.getKey());
    }

    /** AES/ECB decryption of whole 16-byte blocks; without a key the bytes come back as they are. */
    public static byte[] Decrypt(byte[] data, byte[] key) {
        return key == null ? data : aes(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Upper-case hex, two digits a byte. */
    public static String toHexString(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(String.format("%02X", b));
        return out.toString();
    }

    /** Two bytes, the first the high one, as an unsigned number. */
    public static int twoBytesToInteger(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }
}
