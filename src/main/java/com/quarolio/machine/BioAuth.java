/*
 * Keeps a device token encrypted with an AES-256-GCM key held in the Android keystore. The key
 * needs user authentication for each use and becomes invalid when biometric enrollment changes.
 * Callers get a cipher from encCipher or decCipher, and that cipher must be unlocked by user
 * authentication before save or load can finish. The ciphertext, IV, bound account and a SHA-256
 * of the token are kept in the private "bio" preferences.
 */
package com.quarolio.machine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class BioAuth {
    private static final String PREF="bio";
    private static final String K_CT="ct";
    private static final String K_IV="iv";
    private static final String K_ACC="acc";   // 绑定的账号
    private static final String K_HASH="hash"; // devTok 的哈希（不泄露 token）
    private static final String KEY_ALIAS="cosd_bio_v1";
    private static final String TRANS="AES/GCM/NoPadding";

    public static boolean hasToken(Context c){
        SharedPreferences sp=c.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        // This only checks that a ciphertext and an IV are stored. It does not show that the key
        // is still valid or that decryption will succeed.
        return sp.getString(K_CT,"").length()>0 && sp.getString(K_IV,"").length()>0;
    }
    public static String boundAcc(Context c){
        return c.getSharedPreferences(PREF,Context.MODE_PRIVATE).getString(K_ACC,"");
    }
    /** 绑定 token 的 SHA-256 哈希 */
    public static String tokenHash(Context c){
        return c.getSharedPreferences(PREF,Context.MODE_PRIVATE).getString(K_HASH,"");
    }
    /**
     * Formats each byte as two lowercase hex digits. It returns an empty string if hashing throws.
     */
    private static String sha256Hex(String s){
        try{MessageDigest md=MessageDigest.getInstance("SHA-256");
            byte[] b=md.digest(s.getBytes("UTF-8")); StringBuilder sb=new StringBuilder();
            for(byte x:b) sb.append(String.format("%02x",x&0xff)); return sb.toString();
        }catch(Exception e){ return ""; }
    }
    public static void clear(Context c){
        // apply writes the preferences asynchronously. Deleting the key ignores any error. Once
        // both are gone, the next call to key() generates a new key.
        c.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().remove(K_CT).remove(K_IV).remove(K_ACC).remove(K_HASH).apply();
        try{
            KeyStore ks=KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
            if(ks.containsAlias(KEY_ALIAS)) ks.deleteEntry(KEY_ALIAS);
        }catch(Exception ignored){}
    }

    /**
     * Reuses the stored secret key if one exists. Otherwise it generates one under the same alias.
     */
    private static SecretKey key() throws Exception{
        KeyStore ks=KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        KeyStore.Entry e=ks.getEntry(KEY_ALIAS,null);
        if(e instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry)e).getSecretKey();
        KeyGenerator kg=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
        KeyGenParameterSpec.Builder b=new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true); // 每次使用都需验证
        if(Build.VERSION.SDK_INT>=24) b.setInvalidatedByBiometricEnrollment(true); // 录/删指纹→永久失效
        kg.init(b.build());
        return kg.generateKey();
    }

    public static Cipher encCipher() throws Exception{
        Cipher ci=Cipher.getInstance(TRANS);
        ci.init(Cipher.ENCRYPT_MODE,key()); // 不指定 IV → 随机生成
        return ci;
    }
    public static Cipher decCipher(Context c) throws Exception{
        SharedPreferences sp=c.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        // Decryption must use the IV written by the most recent save, with a 128-bit tag length.
        byte[] iv=Base64.decode(sp.getString(K_IV,""),Base64.NO_WRAP);
        Cipher ci=Cipher.getInstance(TRANS);
        ci.init(Cipher.DECRYPT_MODE,key(),new GCMParameterSpec(128,iv));
        return ci;
    }
    /** 生物验证后用已授权的 Cipher 持久化 devTok 密文（IV 取自该 Cipher） */
    public static void save(Context c,Cipher authed,String devTok,String acc) throws Exception{
        // GCM adds its authentication tag to the ciphertext. The IV is read from the same cipher
        // afterwards because it was generated at init time.
        byte[] ct=authed.doFinal(devTok.getBytes("UTF-8"));
        c.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit()
            .putString(K_CT,Base64.encodeToString(ct,Base64.NO_WRAP))
            .putString(K_IV,Base64.encodeToString(authed.getIV(),Base64.NO_WRAP))
            .putString(K_ACC,acc==null?"":acc)
            .putString(K_HASH,sha256Hex(devTok)).apply();
    }
    /** 生物验证后用已授权的 Cipher 解出 devTok */
    public static String load(Context c,Cipher authed) throws Exception{
        SharedPreferences sp=c.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        // If the ciphertext, IV or key has changed since save, GCM tag checking makes doFinal
        // throw instead of returning wrong text.
        byte[] ct=Base64.decode(sp.getString(K_CT,""),Base64.NO_WRAP);
        return new String(authed.doFinal(ct),"UTF-8");
    }
}
