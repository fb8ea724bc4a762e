package com.zalrevio.plugin.security;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a file with AES-128/CBC: the key is the MD5 of the key string, the random IV stands at
 * the head of the encrypted file.
 */
public class AESUtils {

    public static void encrypt(String srcFile, String destFile, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(destFile)) {
            out.write(iv);
            copy(in, out, cipher(Cipher.ENCRYPT_MODE, key, iv));
        }
    }

    public static void decrypt(String srcFile, String destFile, String key) throws Exception {
        try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(destFile)) {
            byte[] iv = new byte[16];
            if (in.read(iv) != iv.length) {
                throw new IllegalArgumentException("not an encrypted file");
            }
            copy(in, out, cipher(Cipher.DECRYPT_MODE, key, iv));
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** Runs the cipher over in into out; a file that is not this key's encryption throws. */
    private static void copy(InputStream in, OutputStream out, Cipher cipher) throws Exception {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            byte[] part = cipher.update(buffer, 0, len);
            if (part != null) {
                out.write(part);
            }
        }
        out.write(cipher.doFinal());
    }
}
