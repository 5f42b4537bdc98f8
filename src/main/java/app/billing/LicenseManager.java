/*
 * Decides once per process whether the app is licensed and caches a state code that isLicensed
 * turns into a boolean. checkLicense tries three sources in turn. The first is a "success" marker
 * written by markLicensed. The second is a device code in plain preferences that must RSA-decrypt,
 * with KeyProvider's public key, to the current device info. The third is the cooperating apps in
 * targets, which count once their preference holds the device hash from getDeviceHash. An
 * installed app with a matching certificate digest is sent an encrypted nonce by ordered
 * broadcast, and LicenseResultReceiver stores that hash when the reply checks out. getSecureValue
 * and putSecureValue keep these values in EncryptedSharedPreferences on API 23 and up, and
 * otherwise as Blowfish-encrypted Base64 in the plain "common_settings" file.
 */
package app.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.HashMap;


import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import app.daldelin.DebugLog;
import app.model.GalsaliaApi;

import crypto.KeyProvider;

import jp.co.galsalia.NativeFuncs;
import jp.co.galsalia.PackeSave.MyApplication;
import jp.co.galsalia.PackeSave.R;

public class LicenseManager {

    /**
     * Describes one cooperating app: where its verdict is stored, how its signing certificate is
     * checked, which receiver gets the nonce, and which license state it grants.
     */
    public static class TargetApp {
        /**
         * License state that checkLicense adopts once this app's stored hash matches; 1 and 2 are
         * read as no grant, so a usable value must differ from both.
         */
        public final int version;
        /**
         * Blowfish-encrypted Base64 of the expected certificate digest, also used as the key of
         * the decrypted digest in keyCache.
         */
        public final String cacheKey;
        public final String packageName;
        /**
         * Secure-store key under which LicenseResultReceiver writes the device hash after a
         * successful exchange.
         */
        public final String rawPrefKey;
        /**
         * Salt passed to getDeviceHash both when that hash is written and when it is checked, so
         * the two must agree.
         */
        public final String installedKey;
        /**
         * Blowfish-encrypted Base64 of the RSA modulus bytes; with sigExponent it forms the
         * private key that encrypts the nonce here and decrypts the reply in
         * LicenseResultReceiver.
         */
        public final String sigModulus;
        public final String sigExponent;
        /**
         * Class name of the receiver inside packageName that the nonce intent is addressed to.
         */
        public final String receiver;
        /**
         * String resource shown in a toast when the reply matches the nonce.
         */
        public final int msgId;
        /**
         * True while a broadcast to this app is outstanding, so checkLicense skips sending
         * another; LicenseResultReceiver.onReceive sets it back to false.
         */
        public boolean busy;

        public TargetApp(int v, String pkg, String cache, String alt, String instan, String x, String y, String rcv, int t) {
            busy = false;
            version = v;
            packageName = pkg;
            cacheKey = cache;
            rawPrefKey = alt;
            installedKey = instan;
            sigModulus = x;
            sigExponent = y;
            receiver = rcv;
            msgId = t;
        }
    }

    /**
     * Checked in array order, and the first entry whose stored hash matches decides the state.
     */
    public static final TargetApp[] targets = new TargetApp[] {
            new TargetApp(6, "jp.co.wirelessgate.wirelessgateapp", "GcPutPr7H3cX80T5TvBFT3xHgXI8sdRO", "_datan3a_", "wg_installed",
                    "ke+D8YbvOE076fcEQlKMKICpacqDsqoSAx+GuDgWoNXi4gSUczDxO+p+X+oDobV2OOKDjBAZwmRJgr1SDCREgI1lo5zvVyP3ItZV4liC6DqFgLw7tqKwanorJ/9ITOKQ/PgL0xp+WvfMNdvITgL9sZEwdTfhyIkeq7we0Wn2jcW5T4B3hv09ZQ==",
                    "82piO8cvhEmwaW0Sshnof7tGhdHZivIoITRPX1lK71eJ8Cyje7QL8YqLBzyYBYo0M1fb+RO4ikX0tlQlt/V0cFs+2aa83WSZMRmag78zqYBBwN1YqtTLEaoBhDzRJLeRj7/wNbEmzMy8kbA0h3Bq+Zu0ETzpz7wXKEMhHZJBRWDoATERqCKbOg==",
                    "jp.co.galsalia.WifiConnect.CheckReceiver", R.string.registrated_by_wg)
    };

    /**
     * Decrypted certificate digests keyed by cacheKey and filled lazily by checkLicense; a failed
     * decryption stores null, so the next check decrypts again. A plain HashMap with no
     * synchronization.
     */
    public static final HashMap<String, byte[]> keyCache = new HashMap<>();

    /**
     * Stores the marker that the next uninitialized checkLicense reads as state 3; licenseState
     * itself is left alone, so an already computed state stays cached.
     */
    public static void markLicensed(Context context) {
        putSecureValue(context, "_datan2_", "success");
    }

    /**
     * Decodes Base64, decrypts with Blowfish under the fixed key and returns the text in the
     * platform charset; a bad Base64 string or any cipher failure is logged and gives null.
     */
    public static String decryptBlowfish(final String scode) {
        String res = null;
        try {
            // Cipher.getInstance("Blowfish") uses the provider's default mode and padding, so
            // putSecureValue's encryption uses the same transformation string.
            SecretKeySpec key = new SecretKeySpec("BLOWFISH_KEY_PLACEHOLDER".getBytes(), "Blowfish");
            byte[] decoded = Base64.decode(scode, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plainText = cipher.doFinal(decoded);
            res = new String(plainText);
        } catch (IllegalArgumentException e) {
            DebugLog.log(true, null, "decrypt IllegalArgumentException");
        } catch (NoSuchAlgorithmException e) {
            DebugLog.log(true, null, "decrypt NoSuchAlgorithmException");
        } catch (NoSuchPaddingException e) {
            DebugLog.log(true, null, "decrypt NoSuchPaddingException");
        } catch (InvalidKeyException e) {
            DebugLog.log(true, null, "decrypt InvalidKeyException");
        } catch (IllegalBlockSizeException e) {
            DebugLog.log(true, null, "decrypt IllegalBlockSizeException");
        } catch (BadPaddingException e) {
            DebugLog.log(true, null, "decrypt BadPaddingException");
        }
        return res;
    }

    /**
     * Same decryption as decryptBlowfish but returns raw bytes, for binary values such as digests
     * and RSA key components; null on any failure.
     */
    public static byte[] decryptBlowfishBytes(final String scode) {
        try {
            SecretKeySpec key = new SecretKeySpec("BLOWFISH_KEY_PLACEHOLDER".getBytes(), "Blowfish");
            byte[] decoded = Base64.decode(scode, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(decoded);
        } catch (IllegalArgumentException e) {
            DebugLog.log(true, null, "decrypt IllegalArgumentException");
        } catch (NoSuchAlgorithmException e) {
            DebugLog.log(true, null, "decrypt NoSuchAlgorithmException");
        } catch (NoSuchPaddingException e) {
            DebugLog.log(true, null, "decrypt NoSuchPaddingException");
        } catch (InvalidKeyException e) {
            DebugLog.log(true, null, "decrypt InvalidKeyException");
        } catch (IllegalBlockSizeException e) {
            DebugLog.log(true, null, "decrypt IllegalBlockSizeException");
        } catch (BadPaddingException e) {
            DebugLog.log(true, null, "decrypt BadPaddingException");
        }
        return null;
    }

    /**
     * 1: not init
     * 2: not licensed
     * 3: licensed
     * 4: licensed (device code)
     * 6: licensed (cooperating app)
     */
    public static int licenseState = 1;

    /**
     * Only state 1 triggers work; any other value is returned as cached. Because replies from
     * cooperating apps arrive asynchronously, a newly confirmed app does not change this call's
     * result; its stored hash is read only by a later evaluation that starts from state 1.
     */
    public static int checkLicense(final Context context) {
        if (licenseState != 1) {
            return licenseState;
        }
        // Set before any check so that later calls return the cached result instead of repeating
        // the checks.
        licenseState = 2;
        // Source 1: the marker written by markLicensed.
        String rval = getSecureValue(context, "_datan2_", null);
        boolean rvalb = false;
        if (rval != null) {
            rvalb = "success".equals(rval);
        }
        if (rvalb) {
            licenseState = 3;
        } else {
            rvalb = false;
            // Source 2: a device code kept in plain preferences, where "_dataa_" selects which
            // kind of device info (1 to 3) the code was issued for; any other value skips this
            // source.
            SharedPreferences prefs = MyApplication.getAppPreferences("common_settings", Context.MODE_PRIVATE);
            int t = prefs.getInt("_dataa_", 0);
            if ((t >= 1) && (t <= 3)) {
                String scode = prefs.getString("_datan_", null);
                if (scode != null) {
                    // Null or empty device info fails this source outright, so an empty decrypted
                    // string can never count as a match.
                    String info = GalsaliaApi.getDeviceInfo(context, t);
                    if ((info != null) && (!info.equals(""))) {
                        PublicKey pubKey = KeyProvider.getPublicKey();
                        // The code is URL-safe Base64 without line breaks; any cipher failure is
                        // swallowed and leaves decryptedBytes null.
                        byte[] decoded = Base64.decode(scode, Base64.URL_SAFE | Base64.NO_WRAP);
                        byte[] decryptedBytes = null;
                        try {
                            Cipher cipher = Cipher.getInstance("RSA" + "/" + "ECB" + "/" + "PKCS1Padding");
                            cipher.init(Cipher.DECRYPT_MODE, pubKey);
                            decryptedBytes = cipher.doFinal(decoded);
                        } catch (InvalidKeyException e) {
                        } catch (IllegalBlockSizeException e) {
                        } catch (BadPaddingException e) {
                        } catch (NoSuchPaddingException e) {
                        } catch (NoSuchAlgorithmException e) {
                        }
                        String dresult = null;
                        if (decryptedBytes != null) {
                            dresult = new String(decryptedBytes, StandardCharsets.UTF_8);
                        }
                        // Licensed only when the decrypted text equals the current device info
                        // exactly; a code issued for another device decrypts to a different string
                        // and the state stays 2.
                        if ((dresult != null) && (dresult.equals(info))) {
                            rvalb = true;
                        }
                    }
                }
            }
            if (rvalb) {
                licenseState = 4;
            }
        }
        // Source 3, reached only when sources 1 and 2 both failed.
        if (licenseState == 2) {
            // check cooperating apps
            int next = 2;
            // First pass: a stored value equal to getDeviceHash(installedKey) adopts that app's
            // version, e.g. 6 for the one listed entry.
            for (TargetApp entry: targets) {
                int state = 2;
                String value = getSecureValue(context, entry.rawPrefKey, null);
                if ((value != null) && getDeviceHash(context, entry.installedKey).equals(value)) {
                    state = entry.version;
                }
                if ((state != 2) && (state != 1)) {
                    next = state;
                    break;
                }
            }
            // Second pass, only when no app was confirmed: each idle installed app is queried.
            // Answers come later through LicenseResultReceiver and do not affect this call's
            // result.
            if (next == 2) {
                for (TargetApp entry: targets) {
                    if (!entry.busy) {
                        boolean available = false;
                        try {
                            // A package that is not installed throws NameNotFoundException, which
                            // is swallowed and leaves available false.
                            PackageInfo info = context.getPackageManager().getPackageInfo(entry.packageName, PackageManager.GET_SIGNATURES);
                            if (info != null) {
                                Signature[] signatures = info.signatures;
                                if (signatures != null) {
                                    //verify
                                    byte[] digest = keyCache.get(entry.cacheKey);
                                    if (digest == null) {
                                        digest = decryptBlowfishBytes(entry.cacheKey);
                                        keyCache.put(entry.cacheKey, digest);
                                    }
                                    if (digest != null) {
                                        for (Signature signature : signatures) {
                                            // Each signing certificate is hashed with SHA-1 (the
                                            // "SHA" alias) and compared with the expected digest;
                                            // one match is enough.
                                            final MessageDigest sha = MessageDigest.getInstance("SHA");
                                            sha.update(signature.toByteArray());
                                            if (Arrays.equals(digest, sha.digest())) {
                                                available = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
                            if (e instanceof NoSuchAlgorithmException) {
                                DebugLog.log(true, context, "NoSuchAlgorithmException " + e);
                            }
                        }
                        if (available) {
                            // ask the app to confirm an encrypted nonce; the answer arrives in LicenseResultReceiver
                            entry.busy = true;
                            Intent lintent = new Intent();
                            lintent.setClassName(entry.packageName, entry.receiver);
                            SecureRandom rnd = new SecureRandom();
                            // A nonce of 0 becomes 1. The same int is sent as plain decimal text
                            // in extra "I" and RSA-encrypted in extra "V".
                            int nonce = rnd.nextInt();
                            if (nonce == 0) nonce++;
                            lintent.putExtra("I", String.valueOf(nonce));
                            String res = String.valueOf(nonce);
                            String scode = null;
                            if (res != null) {
                                byte[] x = decryptBlowfishBytes(entry.sigModulus);
                                byte[] y = decryptBlowfishBytes(entry.sigExponent);
                                BigInteger bigModulus = new BigInteger(x);
                                BigInteger bigExponent = new BigInteger(y);
                                try {
                                    final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                                    Cipher cipher = Cipher.getInstance("RSA" + "/" + "ECB" + "/" + "PKCS1Padding");
                                    // The decrypted modulus and exponent form an RSA private key,
                                    // and the nonce's decimal text is encrypted with it and
                                    // Base64-encoded; on any failure scode stays null and the
                                    // intent is still sent.
                                    cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generatePrivate(new RSAPrivateKeySpec(bigModulus, bigExponent)));
                                    byte[] cipherByteArray = cipher.doFinal(res.getBytes());
                                    int flags = Base64.DEFAULT;
                                    scode = Base64.encodeToString(cipherByteArray, flags);
                                } catch (IllegalArgumentException e) {
                                    DebugLog.log(true, null, "encryptRSA IllegalArgumentException");
                                } catch (NoSuchAlgorithmException e) {
                                    DebugLog.log(true, null, "encryptRSA NoSuchAlgorithmException");
                                } catch (NoSuchPaddingException e) {
                                    DebugLog.log(true, null, "encryptRSA NoSuchPaddingException");
                                } catch (InvalidKeyException e) {
                                    DebugLog.log(true, null, "encryptRSA InvalidKeyException");
                                } catch (InvalidKeySpecException e) {
                                    DebugLog.log(true, null, "encryptRSA InvalidKeySpecException");
                                } catch (IllegalBlockSizeException e) {
                                    DebugLog.log(true, null, "encryptRSA IllegalBlockSizeException");
                                } catch (BadPaddingException e) {
                                    DebugLog.log(true, null, "encryptRSA BadPaddingException");
                                }
                            }
                            lintent.putExtra("V", scode);
                            // Sent as an ordered broadcast so that LicenseResultReceiver gets the
                            // result data the target sets; no permission is required and the
                            // initial result data is null.
                            context.sendOrderedBroadcast(lintent, null, new LicenseResultReceiver(entry, nonce, context), null, 0, null, null);
                        }
                    }
                }
            }
            // Publishes the first-pass outcome: 2 when no app was confirmed, otherwise that app's
            // version.
            licenseState = next;
        }
        return licenseState;
    }

    /**
     * Returns 32 lowercase hex digits of MD5 over salt + ":" + a device identifier. Up to API 27
     * the identifier is Build.SERIAL; when that is null, unavailable or equals "unknown" in any
     * case, device info kind 2 is used, and "unknown" when that is null too. Returns "invalid" if
     * MD5 is unavailable.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceHash(Context context, String salt) {
        String sInfoFromBuild = "unknown";
        if (Build.VERSION.SDK_INT <= 27) {
            String sTemp = Build.SERIAL;
            if (sTemp != null) {
                sInfoFromBuild = sTemp;
            }
        }
        if (sInfoFromBuild.equalsIgnoreCase("unknown")) {
            String info = GalsaliaApi.getDeviceInfo(context, 2);
            sInfoFromBuild = (info != null) ? info : "unknown";
        }
        String base = salt + ":" + sInfoFromBuild;
        try {
            final MessageDigest mD = MessageDigest.getInstance("MD5");
            byte[] md5val = mD.digest(base.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte data : md5val) {
                // Masking maps each byte to 0..255, and values below 0x10 get a leading zero, e.g.
                // 0x0A becomes "0a" rather than "a", keeping exactly two digits per byte.
                int i = data & 0xff;
                if (i < 0x10) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(i));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            DebugLog.log(true, null, "getLicensedValue NoSuchAlgorithmException");
            return "invalid";
        }
    }

    /**
     * Any state other than 1 or 2 counts as licensed, so 3, 4 and a cooperating app's version all
     * return true.
     */
    public static boolean isLicensed(final Context context) {
        int state = checkLicense(context);
        return (state != 2) && (state != 1);
    }

    /**
     * On API 23 and up, returns the encrypted store's value when it holds key. Otherwise,
     * including when that store cannot be opened, reads "common_settings" and Blowfish-decrypts
     * the entry, so values written by putSecureValue's fallback are still found. Returns null when
     * neither store holds the key or decryption fails.
     */
    public static String getSecureValue(Context context, String key, String defvalue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences prefs = null;
            try {
                // Builds or reopens an AES-256-GCM master key in the Android Keystore and opens
                // "secret_shared_prefs", encrypting keys with AES-SIV and values with AES-GCM;
                // failures are logged and leave prefs null.
                MasterKey.Builder builder = new MasterKey.Builder(context.getApplicationContext());
                builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
                MasterKey masterKey = builder.build();
                prefs = EncryptedSharedPreferences.create(context.getApplicationContext(),
                        "secret_shared_prefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (GeneralSecurityException e) {
                DebugLog.log(true, "CheckAndVerify", "securedGetValue GeneralSecurityException=" + e);
            } catch (IOException e) {
                DebugLog.log(true, "CheckAndVerify", "securedGetValue IOException=" + e);
            }
            if (prefs != null) {
                if (prefs.contains(key)) {
                    return prefs.getString(key, null);
                }
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("common_settings", Context.MODE_PRIVATE);
        String rval = prefs.getString(key, null);
        if (rval != null) {
            return decryptBlowfish(rval);
        }
        return null;
    }

    /**
     * Writes to the encrypted store when it opens, removing the key for a null value. Otherwise
     * writes Blowfish-encrypted Base64 to "common_settings"; when the native key is unavailable or
     * encryption fails, rval stays null and that entry is cleared too.
     */
    public static void putSecureValue(Context context, String key, String value) {
        String rval = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences prefs = null;
            try {
                MasterKey.Builder builder = new MasterKey.Builder(context.getApplicationContext());
                builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
                MasterKey masterKey = builder.build();
                prefs = EncryptedSharedPreferences.create(context.getApplicationContext(),
                        "secret_shared_prefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (GeneralSecurityException e) {
                DebugLog.log(true, "CheckAndVerify", "securedPutValue GeneralSecurityException=" + e);
            } catch (IOException e) {
                DebugLog.log(true, "CheckAndVerify", "securedPutValue IOException=" + e);
            }
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (value != null) {
                    editor.putString(key, value);
                } else {
                    editor.remove(key);
                }
                // apply persists asynchronously, while reads in this process see the change at
                // once.
                editor.apply();
                // Returns here so that the value is not also written to the plain file.
                return;
            }
        }
        // Reads through getSecureValue decrypt with decryptBlowfish's fixed key, so this key must
        // yield the same bytes for the value to be read back.
        String keyStr = NativeFuncs.getKeyStr("BLOWFISH_KEY_PLACEHOLDER");
        // A null value is stored as null, i.e. removed, as in the secure store above.
        if ((keyStr != null) && (value != null)) {
            SecretKeySpec key1 = new SecretKeySpec(keyStr.getBytes(), "Blowfish");
            try {
                Cipher cipher = Cipher.getInstance("Blowfish");
                cipher.init(Cipher.ENCRYPT_MODE, key1);
                byte[] bytestr = cipher.doFinal(value.getBytes());
                rval = Base64.encodeToString(bytestr, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                DebugLog.log(true, null, "encrypt IllegalArgumentException");
            } catch (NoSuchAlgorithmException e) {
                DebugLog.log(true, null, "encrypt NoSuchAlgorithmException");
            } catch (NoSuchPaddingException e) {
                DebugLog.log(true, null, "encrypt NoSuchPaddingException");
            } catch (InvalidKeyException e) {
                DebugLog.log(true, null, "encrypt InvalidKeyException");
            } catch (IllegalBlockSizeException e) {
                DebugLog.log(true, null, "encrypt IllegalBlockSizeException");
            } catch (BadPaddingException e) {
                DebugLog.log(true, null, "encrypt BadPaddingException");
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("common_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, rval);
        editor.apply();
    }

}
