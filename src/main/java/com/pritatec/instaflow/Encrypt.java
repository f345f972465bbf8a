package com.pritatec.instaflow;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with the key's UTF-8 bytes (16 chars = AES-128), Base64 text. A key or input
 * that does not fit gives back the input unchanged.
 */
public class Encrypt {

    public String runEnctypt(String plain, String key) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return plain;
        }
    }

    public String runDecrypt(String enc, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(enc, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return enc;
        }
    }

    // Hands back the text it gets.
    public String runDecryptInst(String enc, String key) {
        return enc;
    }

    private Cipher cipher(int mode, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return c;
    }
}
