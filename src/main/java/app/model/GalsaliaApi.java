/*
 * Builds an RSA-encrypted description of the device, posts it over HTTPS to one of two endpoints
 * chosen by mode, and passes the raw response text to a ResultListener. sendRegistration gathers
 * the model, serial and Android ID, encrypts the quoted payload, and starts a SendRequestTask that
 * it keeps in the static currentTask. The task trusts only the bundled certificate, through its
 * socket factory and a CertHostnameVerifier. It reports the response, a synthetic status string,
 * or ret=30 on cancel to the listener once. parseReturnCode extracts the numeric ret= value that
 * the listener classes turn into callback codes.
 */
package app.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.EventListener;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import jp.co.galsalia.PackeSave.MyApplication;
import jp.co.galsalia.PackeSave.R;

import app.daldelin.AsyncTask;
import app.daldelin.DebugLog;
import app.billing.LicenseManager;

import crypto.KeyProvider;

/**
 * 認証APIサーバーとの送受信<br>
 */
@SuppressWarnings("SpellCheckingInspection")
public class GalsaliaApi {
    // 正規表現パターンはスレッドセーフなため static/final 化できる
    public static final Pattern retPattern = Pattern.compile("ret=(\\d+)<br>");
    /**
     * Returns the first ret=<digits> value, or 90 when none is found; for example,
     * "ok<br>ret=12<br>" gives 12. The api argument is not read. Digits beyond int range make
     * Integer.parseInt throw NumberFormatException.
     */
    public static int parseReturnCode(GalsaliaApi api, String result) {
        int rc = 90; // 90: 不明なエラー
        Matcher m = retPattern.matcher(result);
        if (m.find() && (m.groupCount() == 1)) {
            String s = m.group(1);
            if (s != null) {
                rc = Integer.parseInt(s);
            }
        }
        return rc;
    }
    /**
     * The lazy group ends the value at the first <br> after cert=, and the value may be empty.
     * Because . does not match line breaks by default, the value must lie on a single line.
     */
    public static final Pattern certPattern = Pattern.compile("cert=(.*?)<br>");

    /**
     * returnコードの通知先<br>
     */
    public interface ResponseCallback extends EventListener {
    }

    /**
     * サーバー応答文字列の受信インタフェース<br>
     */
    public interface ResultListener extends EventListener {
        void onResult(String result_);
    }

    /**
     * Holds the most recently started task; each sendRegistration call replaces it, and nothing
     * here clears it.
     */
    public static SendRequestTask currentTask = null;
    /**
     * デバイス情報を取得 (Android-IDは初回取得値を保存して使う)<br>
     * @param info_type 取得対象<br>
     *                  0x01: Build.SERIAL<br>
     *                  0x02: Android-ID<br>
     *                  0x03: WifiInfo#MacAddress<br>
     * @return 値が取得できなければnull<br>
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceInfo(Context context, int info_type) {
        String ret = null;
        // An info_type outside 0x01 to 0x03 matches no case, so the method returns null.
        switch (info_type) {
            case 0x01:
                ret = Build.SERIAL;
                break;
            case 0x02: {
                // 初回に取得した値を保存して再利用する
                ret = LicenseManager.getSecureValue(context, "_dataai_", null);
                // The system value is read only when nothing is stored under _dataai_; later calls
                // return the stored value without asking the system again.
                if (ret == null) {
                    ret = Settings.Secure.getString(
                            MyApplication.appContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    LicenseManager.putSecureValue(context, "_dataai_", ret);
                }
                break;
            }
            case 0x03: {
                @SuppressLint("WifiManagerLeak") WifiManager manager =
                   (WifiManager) MyApplication.appContext.getSystemService(Context.WIFI_SERVICE);
                // Returns null when the Wi-Fi service or its connection info is unavailable.
                if (manager != null) {
                    WifiInfo info = manager.getConnectionInfo();
                    if (info != null) {
                        ret = info.getMacAddress();
                    }
                }
                break;
            }
        }
        return ret;
    }


    /**
     * 端末情報と指定文字列を暗号化し、認証APIサーバーへ送信するタスクを開始する<br>
     * 結果は listener に通知される<br>
     * @param info_type 0: sendmail へ送信, それ以外: sendcode へ送信<br>
     * @return 0: 送信開始, 1: 暗号化失敗<br>
     */
    public final int sendRegistration(
        Context context,
        int info_type, String info_prefix,
        ResultListener listener
    ) {
        // v01,"M<機種>[,S<シリアル>][,I<Android-ID>][,L<Android-ID>]","info_prefix","locale"
        // L<> はMACアドレスが取得できた場合のみ付加される
        String payload_info = "M<" + Build.MODEL + ">";
        String hardware_serial = getDeviceInfo(context, 0x01);
        if ((hardware_serial != null) && !hardware_serial.isEmpty()) {
            // The serial is left out when it is empty or equals "unknown" in any letter case.
            if (!hardware_serial.equalsIgnoreCase("unknown")) {
                payload_info += "," + "S<" + hardware_serial + ">";
            }
        }
        String android_id = getDeviceInfo(context, 0x02);
        if ((android_id != null) && !android_id.isEmpty()) {
            payload_info += "," + "I<" + android_id + ">";
        }
        String local_mac_address = getDeviceInfo(context, 0x03);
        if ((local_mac_address != null) && !local_mac_address.isEmpty()) {
            payload_info += "," + "L<" + android_id + ">";
        }
        String payload_device = "\"" + payload_info + "\"";

        // For example: v01,"M<X1>,S<123>,I<ab12>","pre","en_US".
        String payload = "v01," + payload_device +
                ",\"" + info_prefix + "\"" +
                ",\"" + Locale.getDefault().toString() + "\"";
        PublicKey public_key = KeyProvider.getPublicKey();
        // The whole UTF-8 payload must fit in one RSA PKCS#1 block, which is the key size in bytes
        // minus 11. For a 2048-bit key that limit is 245 bytes. Longer input makes doFinal throw,
        // and encode then returns null.
        payload = encode(payload, public_key);
        if (payload == null) {
            // On failure, the listener is called right away on the caller's thread with ret=40,
            // and no task is created.
            listener.onResult("ret=40<br>");
            return 1; // 暗号化失敗、通信しない
        }

        // mode, payload and listener must be set before execute, because the request reads them.
        currentTask = new SendRequestTask();
        currentTask.mode = info_type;
        currentTask.payload = payload;
        currentTask.listener = listener;
        currentTask.execute(null);
        return 0; // 送信タスク開始
    }
    /**
     * Every listed exception is swallowed and leaves cipher_array null, so any failure results in
     * null.
     */
    private static String encode(String in, PublicKey public_key) {
        // RSA暗号化してBase64文字列にする (失敗時はnull)
        byte[] cipher_array = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, public_key);

            byte[] plaintext = in.getBytes(StandardCharsets.UTF_8);
            cipher_array = cipher.doFinal(plaintext);
        }
        catch (
            IllegalBlockSizeException |
            NoSuchPaddingException |
            NoSuchAlgorithmException |
            InvalidKeyException |
            BadPaddingException ignored
        ) {}

        String base64_string = null;
        if (cipher_array != null) {
            // flags: URL_SAFE | NO_WRAP[10]: URLセーフ文字・改行無し
            base64_string = Base64.encodeToString(cipher_array, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return base64_string;
    }


    /**
     * The listener is called at most once, from onPostExecute or from onCancelled, because each of
     * them clears it after use.
     */
    public static class SendRequestTask extends AsyncTask<Void, String> {
        public int mode;
        public String payload;
        public ResultListener listener;

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onCancelled() {
            if (listener != null) {
                // キャンセル時は ret=30 を通知
                listener.onResult("ret=30<br>");
                listener = null;
            }
        }
        @Override
        public String doInBackground(Void dummy_) {
            String ret = "";
            String post_url = "https://server.example/testdir/act/";
            if (mode == 0) {
                post_url += "sendmail";
            } else {
                post_url += "sendcode";
            }
            // The body is a single form field, data=<URL-safe Base64>, sent as UTF-8 bytes with no
            // further encoding.
            String uri = "data=" + payload;

            HttpsURLConnection con = null;
            DataOutputStream out = null;
            BufferedReader in = null;

            try {
                URL url = new URL(post_url);
                byte[] data = uri.getBytes(StandardCharsets.UTF_8);

                URLConnection urlConnection = url.openConnection();
                // A connection that is not HTTPS returns early, and the finally block then has
                // nothing to close.
                if (urlConnection instanceof HttpsURLConnection) {
                    con = (HttpsURLConnection) urlConnection;
                } else {
                    ret = "999<br> internal exception";
                    return ret;
                }
                // The server must present a chain anchored at the bundled certificate, and the
                // hostname verifier then checks that certificate's subject name as well.
                con.setSSLSocketFactory(createSslSocketFactory(MyApplication.appContext));
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                // Fixed-length streaming sends exactly data.length bytes, which matches the
                // Content-Length set below.
                con.setFixedLengthStreamingMode(data.length);
                con.setRequestMethod("POST");

                con.setRequestProperty("Connection", "Close");
                String version_name = "?";
                try {
                    PackageInfo packageInfo = MyApplication.appContext.getPackageManager().getPackageInfo(MyApplication.appContext.getPackageName(), 0);
                    String s = packageInfo.versionName;
                    if (s != null) {
                        version_name = s;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                con.setRequestProperty("User-Agent", "PakeSave (" + version_name + ")");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Content-Length", String.valueOf(data.length));
                con.setConnectTimeout(30000);	// 30秒
                con.setReadTimeout(30000);		// 30秒
                con.setHostnameVerifier(new CertHostnameVerifier(this));

                // Writing the body and calling getResponseCode perform the request. Codes other
                // than 200 and 404 become, for example, "ret=23<br> code=500".
                out = new DataOutputStream(con.getOutputStream());
                out.write(data);
                String result;
                int code = con.getResponseCode();
                if (code == HttpsURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String str;
                    while ((str = in.readLine()) != null) {
                        // readLine strips line terminators, so each line gets back a single \n.
                        sb.append(String.format("%s%s", str, "\n")); // 各行を改行付きで連結
                    }
                    result = sb.toString();
                } else if (code == HttpsURLConnection.HTTP_NOT_FOUND) {
                    result = "ret=22<br>";
                } else {
                    result = "ret=23<br>" + " code=" + code;
                }

                ret = result;
            } catch (MalformedURLException ignored1) {
                // These failure strings have no ret= prefix, so parseReturnCode reads them as 90.
                ret = "20<br>";
            } catch (IOException exception) {
                ret = "24<br> communicate exception";
            } finally {
                // Cleanup closes the reader first, then flushes and closes the writer, then
                // disconnects. An IOException during cleanup is dropped, and the ret already
                // computed is still returned.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (IOException ignored) {
                }
            }
            return ret;
        }

        @Override
        public void onPostExecute(String result) {
            // The null check, together with clearing the listener, keeps it from being notified a
            // second time.
            if (listener != null) {
                listener.onResult(result);
                listener = null;
            }
        }

        /**
         * Builds a factory whose only trust anchor is the bundled certificate, kept under the
         * alias ca in an in-memory key store. Any failure is logged and null is returned.
         */
        public final SSLSocketFactory createSslSocketFactory(Context context) {
            SSLSocketFactory factory = null;
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca;
                try (InputStream caInput = context.getResources().openRawResource(R.raw.mycert)) {
                    ca = cf.generateCertificate(caInput);
                }
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with nulls creates an empty key store, which is required before
                // setCertificateEntry.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // No key managers are supplied, so no client certificate is offered, and a null
                // SecureRandom selects the default source.
                sslContext.init(null, tmf.getTrustManagers(), null);

                factory = sslContext.getSocketFactory();
            } catch (Exception e) {
                DebugLog.log(true, this, "Exception = " + e);
            }
            return factory;
        }
    }

    public GalsaliaApi() {
    }
}
