/*
 * Stand-in for the phone's keystore ("AndroidKeyStore"), which Robolectric lacks: a software JCA
 * provider that keeps its keys in memory. It makes the EC signing keys (AdminBioKey) and the AES
 * keys (BioAuth) that a KeyGenParameterSpec asks for, under its alias, and does AES/GCM with them.
 * It checks no user authentication. enrollmentChanged() plays a change of the enrolled fingerprints:
 * keys made with setInvalidatedByBiometricEnrollment(true) become permanently invalid.
 */
package com.quarolio.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStub extends Provider {
    static final class Entry {
        final Key key; final PublicKey pub; final boolean invalidatable; volatile boolean invalid;
        Entry(Key key, PublicKey pub, boolean invalidatable) { this.key=key; this.pub=pub; this.invalidatable=invalidatable; }
    }
    private static final Map<String, Entry> KEYS=new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "software stand-in for the phone's keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", EcGen.class.getName());
        put("KeyGenerator.AES", AesGen.class.getName());
    }

    /** A new, empty keystore, as on a fresh install. */
    public static void install() {
        KEYS.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStub());
        // as on the phone, ciphers for keystore keys come first; they take no other key
        Security.removeProvider("AndroidKeyStoreCipher");
        Security.insertProviderAt(new Provider("AndroidKeyStoreCipher", "1.0", "AES/GCM with keystore keys") {{
            put("Cipher.AES/GCM/NoPadding", Gcm.class.getName());
            put("Cipher.AES/GCM/NoPadding SupportedKeyClasses", Aes.class.getName());
        }}, 1);
    }

    public static void enrollmentChanged() { for (Entry e : KEYS.values()) if (e.invalidatable) e.invalid=true; }

    /** The certificate that carries an EC key's public half. */
    static final class Cert extends Certificate {
        private final PublicKey pub;
        Cert(PublicKey pub) { super("X.509"); this.pub=pub; }
        @Override public byte[] getEncoded() { return pub.getEncoded(); }
        /**
         * Both verify methods accept any key and never throw, unlike a real X.509 certificate,
         * whose verify checks the signature and throws when it does not match.
         */
        @Override public void verify(PublicKey key) {}
        @Override public void verify(PublicKey key, String sigProvider) {}
        @Override public String toString() { return "stand-in certificate"; }
        @Override public PublicKey getPublicKey() { return pub; }
    }

    public static final class Store extends KeyStoreSpi {
        private static Certificate[] chain(Entry e) { return e == null || e.pub == null ? null : new Certificate[]{new Cert(e.pub)}; }
        @Override public Key engineGetKey(String alias, char[] password) { Entry e=KEYS.get(alias); return e == null ? null : e.key; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return chain(KEYS.get(alias)); }
        @Override public Certificate engineGetCertificate(String alias) { Certificate[] c=chain(KEYS.get(alias)); return c == null ? null : c[0]; }
        /**
         * Returns the current time on each call and not the time the key was made, which the
         * phone's keystore reports.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        /**
         * Importing a key or certificate always throws here, while the phone's keystore accepts
         * such entries; in this stub, keys enter only through EcGen and AesGen.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Writes nothing and returns, where the phone's keystore throws because it cannot be
         * written to a stream.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {}
        /**
         * Ignores the stream, where the phone's keystore accepts only null and throws for a real
         * stream.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            Entry e=KEYS.get(alias);
            if (e == null) return null;
            return e.pub == null ? new KeyStore.SecretKeyEntry((SecretKey) e.key) : new KeyStore.PrivateKeyEntry((PrivateKey) e.key, chain(e));
        }
    }

    public static final class EcGen extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is needed"); }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec=(KeyGenParameterSpec) params; }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g=KeyPairGenerator.getInstance("EC");
                g.initialize(spec.getAlgorithmParameterSpec());
                KeyPair kp=g.generateKeyPair();
                // Only the alias, the curve parameters and the enrollment flag are taken from the
                // spec. Purposes, digests and authentication settings are ignored, while the
                // phone's keystore enforces them when the key is used.
                KEYS.put(spec.getKeystoreAlias(), new Entry(kp.getPrivate(), kp.getPublic(), spec.isInvalidatedByBiometricEnrollment()));
                return kp;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    /** An AES key that stays in the keystore: it shows no bytes, so only Gcm takes it. */
    public static final class Aes implements SecretKey {
        final byte[] raw; final String alias;
        Aes(byte[] raw, String alias) { this.raw=raw; this.alias=alias; }
        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class AesGen extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is needed"); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is needed"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec=(KeyGenParameterSpec) params; }
        @Override protected SecretKey engineGenerateKey() {
            byte[] raw=new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(raw);
            Aes k=new Aes(raw, spec.getKeystoreAlias());
            KEYS.put(k.alias, new Entry(k, null, spec.isInvalidatedByBiometricEnrollment()));
            return k;
        }
    }

    /** AES/GCM with a keystore key; a key that enrollment invalidated fails as on the phone. */
    public static final class Gcm extends CipherSpi {
        private Cipher c;
        private void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws java.security.GeneralSecurityException {
            Aes k=(Aes) key;
            Entry e=KEYS.get(k.alias);
            if (e == null || e.invalid) throw new KeyPermanentlyInvalidatedException();
            c=Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            if (params == null) c.init(mode, new SecretKeySpec(k.raw, "AES"), random);
            else c.init(mode, new SecretKeySpec(k.raw, "AES"), params, random);
        }
        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            try { init(mode, key, null, random); } catch (java.security.InvalidKeyException e) { throw e; } catch (Exception e) { throw new java.security.InvalidKeyException(e); }
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws java.security.InvalidKeyException {
            try { init(mode, key, params, random); } catch (java.security.InvalidKeyException e) { throw e; } catch (Exception e) { throw new java.security.InvalidKeyException(e); }
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineSetMode(String mode) {}
        @Override protected void engineSetPadding(String padding) {}
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int inputLen) { return c.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return c.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return c.getParameters(); }
        @Override protected byte[] engineUpdate(byte[] in, int off, int len) { return c.update(in, off, len); }
        @Override protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws javax.crypto.ShortBufferException { return c.update(in, off, len, out, outOff); }
        @Override protected byte[] engineDoFinal(byte[] in, int off, int len) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException { return c.doFinal(in, off, len); }
        @Override protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException { return c.doFinal(in, off, len, out, outOff); }
    }
}
