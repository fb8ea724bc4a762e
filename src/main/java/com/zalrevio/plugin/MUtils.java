/*
 * Exposes device and crypto helpers to the web layer as separately annotated actions: opening a
 * URL, copying text, reading the app version, package name and screen size, AES file encryption
 * with a fixed class key, RSA string encryption and decryption with caller-supplied keys, and
 * HMAC-SHA256 digests. Each action reads its inputs by position from the JSON argument array and
 * answers through the callback context, except openUrlInBrowser, which sends no result. Crypto
 * outputs are text: RSA ciphertext as Base64, digests as uppercase hex from byte2hex.
 */
package com.zalrevio.plugin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zalrevio.core.BaseCordovaPlugin;
import com.zalrevio.core.annotation.Action;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.PackageUtils;
import com.zalrevio.plugin.security.AESUtils;
import com.zalrevio.plugin.security.Base64Utils;
import com.zalrevio.plugin.security.RSAUtils;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MUtils extends BaseCordovaPlugin {
    /**
     * Shared by encryptFile and decryptFile, so a file only decrypts here with the same value it
     * was encrypted with; changing it makes earlier output unreadable through these actions.
     */
    private static final String key = "YOUR_AES_KEY";

    /**
     * Masking with 0xFF turns a signed byte into 0..255 before formatting, and one-digit results
     * are zero-padded so every byte yields exactly two characters. For example byte -1 becomes
     * 255, "ff", then "FF"; byte 10 becomes "a", padded to "0a", then "0A". A null or empty array
     * gives an empty string.
     */
    public static String byte2hex(byte[] b) { //二进制转字符串
        StringBuilder sb = new StringBuilder();
        String tmp = "";
        for (int n = 0; b != null && n < b.length; n++) {
            tmp = Integer.toHexString(b[n] & 0xFF);
            if (tmp.length() == 1) {
                sb.append('0');
            }
            sb.append(tmp);
        }
        return sb.toString().toUpperCase();
    }

    @Action("openUrlInBrowser")
    public void openUrlInBrowser(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Throws JSONException when no argument is given; the string is parsed as-is and the
        // system picks the activity that handles ACTION_VIEW for that URI.
        String url = args.getString(0);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri contentUrl = Uri.parse(url);
        intent.setData(contentUrl);
        // No success or error is sent on the callback.
        this.cordova.getActivity().startActivity(intent);
    }
    
    @Action("saveTextToClipboard")
    public void saveTextToClipboard(JSONArray args,CallbackContext callbackContext) throws JSONException{
        ClipboardManager cm = (ClipboardManager) this.cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);  
        // Only the first argument is copied, as a plain-text clip with no label.
        cm.setPrimaryClip(ClipData.newPlainText(null,args.getString(0)));
        callbackContext.success();
    }

    @Action("getAppVersion")
    public void getAppVersion(JSONArray args, CallbackContext callbackContext){
        Context context = this.cordova.getActivity();
        String versionName = PackageUtils.getAppVersion(context);
        // A null or empty version name is reported as an error rather than as an empty success.
        if (!TextUtils.isEmpty(versionName)) {
            this.success(callbackContext, versionName);
        } else {
            this.error(callbackContext, "获取版本号为空");
        }
    }
    
    @Action("getDeviceScreenResolution")
    public void getDeviceScreenResolution(JSONArray args, CallbackContext callbackContext) throws JSONException {
        DisplayMetrics metric = new DisplayMetrics();
        // getMetrics fills the object in place, so widthPixels and heightPixels are read only
        // after this call.
        this.cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;  // 屏幕宽度（像素）
        int height = metric.heightPixels;  // 屏幕高度（像素）
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("width", width);
        jsonObject.put("height", height);
        this.success(callbackContext,jsonObject);
    }
    
    @Action("encryptFile")
    public void encryptFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String srcFile = args.getString(0);
        String destFile = args.getString(1);
        // Checks run in order: the source must be non-empty and exist, then the destination must
        // be non-empty; each failure sends its own error and skips encryption. Any exception from
        // AESUtils is reported with its message instead of propagating.
        if (!TextUtils.isEmpty(srcFile) && FileUtils.isExistFile(srcFile)) {
            if (!TextUtils.isEmpty(destFile)) {
                try {
                    AESUtils.encrypt(srcFile, destFile, key);
                    this.success(callbackContext);
                } catch (Exception ex) {
                    this.error(callbackContext, "加密失败:" + ex.getMessage());
                }

            } else {
                this.error(callbackContext, "文件加密后路径不能为空");
            }
        } else {
            this.error(callbackContext, "文件不存在");
        }
    }

    @Action("decryptFile")
    public void decryptFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String srcFile = args.getString(0);
        String destFile = args.getString(1);
        // Same checks and error handling as encryptFile and the same key, so it reverses files
        // that encryptFile wrote.
        if (!TextUtils.isEmpty(srcFile) && FileUtils.isExistFile(srcFile)) {
            if (!TextUtils.isEmpty(destFile)) {
                try {
                    AESUtils.decrypt(srcFile, destFile, key);
                    this.success(callbackContext);
                } catch (Exception ex) {
                    this.error(callbackContext, "解密失败:" + ex.getMessage());
                }

            } else {
                this.error(callbackContext, "文件解密后路径不能为空");
            }
        } else {
            this.error(callbackContext, "文件不存在");
        }
    }

    @Action("encryptStringWithRSA")
    public void encryptStringWithRSA(JSONArray args, CallbackContext callbackContext) throws Exception {
        String pubkey = args.getString(0);
        String content = args.getString(1);
        // The public key string goes through RSAUtils.convert before loading, whereas
        // decryptStringWithRSA loads its private key directly. Content becomes bytes in the
        // platform default charset, and any failure propagates as an exception rather than an
        // error callback.
        PublicKey publicKey = RSAUtils.loadPublicKey(RSAUtils.convert(pubkey));
        byte[] bytes = RSAUtils.encryptData(content.getBytes(), publicKey);
        String afterencrypt = Base64Utils.encode(bytes);
        this.success(callbackContext,afterencrypt);
    }

    @Action("decryptStringWithRSA")
    public void decryptStringWithRSA(JSONArray args, CallbackContext callbackContext) throws Exception {
        String prikey = args.getString(0);
        String content = args.getString(1);
        PrivateKey privatekey = RSAUtils.loadPrivateKey(prikey);
        // Expects Base64 ciphertext, matching what encryptStringWithRSA returns; the decrypted
        // bytes become a String in the platform default charset.
        byte[] decode = Base64Utils.decode(content);
        byte[] bytes = RSAUtils.decryptData(decode, privatekey);
        String decryptStr = new String(bytes);
        this.success(callbackContext,decryptStr);
    }

    
    @Action("digestStringWithHMACSha256")
    public void digestStringWithHMACSha256(JSONArray args, CallbackContext callbackContext) throws Exception {
        String secrect = args.getString(0);
        String content = args.getString(1);
        // The secret's bytes are the raw HMAC key. SHA-256 yields a 32-byte MAC, which byte2hex
        // turns into 64 uppercase hex characters.
        SecretKeySpec signingKey = new SecretKeySpec(secrect.getBytes(), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        String result = byte2hex(mac.doFinal(content.getBytes()));
        this.success(callbackContext, result);
    }

    @Action("getAppID")
    public void getAppID(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Reports the application package name as the app ID.
        this.success(callbackContext, getContext().getPackageName());
    }
}
