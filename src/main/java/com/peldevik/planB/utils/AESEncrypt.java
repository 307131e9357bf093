/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and carries ciphertext as
 * Base64 text without line breaks. Both encrypt and decrypt build the key through getSecretKey,
 * which pads a short key string to 16 characters, so the same key string must be given to both.
 * Any failure is logged and becomes a null return rather than a thrown exception.
 */
package com.peldevik.planB.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypt {
    private static final String TAG = AESEncrypt.class.getSimpleName() + " --> ";
    private static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;
    /**
     * Shorter keys are padded up to this many characters; keys at or above this length are used
     * unchanged.
     */
    public static final int SECRET_KEY_LENGTH = 16;     //秘钥长度
    private static final String DEFAULT_VALUE = "0";    //秘钥长度不够，默认占位字符

    private static final String KEY_ALGORITHM = "AES"; //密钥算法 AES
    private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";  //加密算法/(加密模式/填充方式)

    /**
     * AES加密
     * @param content   待加密内容
     * @param secretKey 秘钥
     */
    public static String encrypt(String content, String secretKey) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);    //创建密码器
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(secretKey));  //初始化
            // Plaintext is encoded as UTF-8 before encryption, and decrypt decodes with the same
            // charset, so non-ASCII text survives a round trip.
            byte[] result = cipher.doFinal(content.getBytes(CHARSET_UTF8));    //加密
            return base64Encode(result); //通过Base64转码返回
        } catch (Exception ex) {
            handleException(ex);
        }
        // Reached only after a caught exception, for example null content or a key whose byte
        // length AES rejects.
        return null;
    }

    /**
     * AES解密
     * @param content   待解密内容
     * @param secretKey 秘钥
     */
    public static String decrypt(String content, String secretKey) {
        try {
            byte[] b = base64Decode(content);  //把字符串转成字节数组
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(secretKey));
            // doFinal checks and removes the PKCS5 padding, so a wrong key or altered ciphertext
            // usually throws here and decrypt returns null.
            byte[] result = cipher.doFinal(b);
            return new String(result, CHARSET_UTF8); //明文
        } catch (Exception ex) {
            handleException(ex);
        }
        return null;
    }

    /**
     * 生成AES秘钥
     */
    public static SecretKeySpec getSecretKey(final String secretKey) {
        String key = toMakeKey(secretKey, SECRET_KEY_LENGTH, DEFAULT_VALUE); 	//生成密钥
        // A key longer than 16 characters passes through unpadded, so its byte length must still
        // be one AES accepts (16, 24 or 32) or cipher.init fails.
        return new SecretKeySpec(key.getBytes(CHARSET_UTF8), KEY_ALGORITHM);	//生成AES秘钥
    }

    /**
     * 秘钥不够后面补位
     * @param secretKey 秘钥
     * @param length    秘钥长度
     * @param text      缺乏内容后面补位内容
     */
    private static String toMakeKey(String secretKey, int length, String text) {
        // Example: "abc" has length 3, so 13 copies of "0" are appended, giving "abc0000000000000"
        // of length 16.
        int strLen = secretKey.length();
        if (strLen < length) {	//秘钥长度不够
            StringBuilder builder = new StringBuilder();
            builder.append(secretKey);
            for (int i = 0; i < length - strLen; i++) {
                builder.append(text);
            }
            secretKey = builder.toString();
        }
        return secretKey;
    }

    public static byte[] base64Decode(String string) {
        // NO_WRAP matches base64Encode, so text produced by encrypt decodes directly; malformed
        // Base64 throws and is caught in decrypt.
        return Base64.decode(string, Base64.NO_WRAP);
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static void handleException(Exception ex) {
        ex.printStackTrace();
        Log.e(TAG, TAG + ex);
    }

}
