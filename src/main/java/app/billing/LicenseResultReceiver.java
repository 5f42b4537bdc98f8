/*
 * Handles the reply to the ordered broadcast that checkLicense sends to a cooperating app. The
 * reply's result data is Base64 RSA ciphertext, decrypted with the same modulus and exponent that
 * encrypted the nonce. If it parses to this receiver's nonce, the receiver shows the app's toast
 * and stores getDeviceHash(installedKey) under rawPrefKey. That stored hash is what checkLicense's
 * first pass accepts later. Afterwards it clears the entry's busy flag so that a new exchange can
 * start.
 */
package app.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.daldelin.DebugLog;

import jp.co.galsalia.PackeSave.R;

public class LicenseResultReceiver extends BroadcastReceiver {

    /**
     * App being verified; its key parts are read here and its busy flag is cleared at the end.
     */
    public final LicenseManager.TargetApp entry;
    /**
     * Value the reply must decrypt to, compared as a long with the parsed plaintext.
     */
    public final int nonce;
    /**
     * Context passed in from checkLicense, used for the toast and the secure store instead of
     * onReceive's own context.
     */
    public final Context context;

    public LicenseResultReceiver(LicenseManager.TargetApp e, int r, Context c) {
        entry = e;
        nonce = r;
        context = c;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String data = getResultData();
        // Null or empty result data means the app gave no answer, and nothing is stored.
        if ((data != null) && (data.length() != 0)) {
            // Replies of 512 characters or more are rejected before any decoding or decryption.
            if (data.length() < 512) {
                byte[] x = LicenseManager.decryptBlowfishBytes(entry.sigModulus);
                byte[] y = LicenseManager.decryptBlowfishBytes(entry.sigExponent);
                BigInteger bigModulus = new BigInteger(x);
                BigInteger bigExponent = new BigInteger(y);
                String dresult = null;
                try {
                    byte[] decoded = Base64.decode(data, Base64.DEFAULT);
                    final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    Cipher cipher = Cipher.getInstance("RSA" + "/" + "ECB" + "/" + "PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePrivate(new RSAPrivateKeySpec(bigModulus, bigExponent)));
                    byte[] plainText = cipher.doFinal(decoded);
                    dresult = new String(plainText);
                } catch (IllegalArgumentException e) {
                    DebugLog.log(true, null, "decryptRSA IllegalArgumentException");
                } catch (NoSuchAlgorithmException e) {
                    DebugLog.log(true, null, "decryptRSA NoSuchAlgorithmException");
                } catch (NoSuchPaddingException e) {
                    DebugLog.log(true, null, "decryptRSA NoSuchPaddingException");
                } catch (InvalidKeyException e) {
                    DebugLog.log(true, null, "decryptRSA InvalidKeyException");
                } catch (InvalidKeySpecException e) {
                    DebugLog.log(true, null, "decryptRSA InvalidKeySpecException");
                } catch (IllegalBlockSizeException e) {
                    DebugLog.log(true, null, "decryptRSA IllegalBlockSizeException");
                } catch (BadPaddingException e) {
                    DebugLog.log(true, null, "decryptRSA BadPaddingException");
                }
                if (dresult != null) {
                    // The plaintext is expected to be the decimal nonce, e.g. "-123456" parses to
                    // -123456 and matches a nonce of -123456.
                    long rval = Long.parseLong(dresult);
                    if (rval == nonce) {
                        Toast msg = Toast.makeText(this.context, entry.msgId, Toast.LENGTH_LONG);
                        msg.setGravity(Gravity.CENTER, 0, 0); //CENTERにする
                        msg.show();
                        // Storing the salted device hash lets checkLicense's first pass accept
                        // this app later without another exchange.
                        LicenseManager.putSecureValue(this.context, entry.rawPrefKey, LicenseManager.getDeviceHash(this.context, entry.installedKey));
                    }
                } else {
                    DebugLog.log(true, context, "checkCoopLicense decryptRSA error");
                }
            } else {
                DebugLog.log(true, context, "checkCoopLicense scode length over");
            }
        }
        // Reached after every branch above, letting checkLicense query this app again.
        entry.busy = false;
    }
}
