/*
 * Accepts a TLS peer only when the requested host name matches the host of the endpoint URL chosen
 * by the task's mode, and the peer's leaf certificate has the same RFC 2253 subject name as the
 * certificate bundled as a raw resource. verify rebuilds the endpoint URL from the task's mode, so
 * it has to stay in step with the URL the task actually posts to. matchesServerCert parses the
 * bundled certificate again on every call.
 */
package app.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

import jp.co.galsalia.PackeSave.MyApplication;
import jp.co.galsalia.PackeSave.R;

// 接続先ホストが一致し、サーバー証明書のSubject DNが同梱証明書と一致する場合のみ許可
public class CertHostnameVerifier implements HostnameVerifier {
    public final GalsaliaApi.SendRequestTask task;
    public CertHostnameVerifier(GalsaliaApi.SendRequestTask task) {
        this.task = task;
    }

    /**
     * Only the subject names are compared, ignoring case; for example, CN=a,O=b matches cn=A,o=B.
     */
    public final boolean matchesServerCert(X509Certificate serverCert) throws CertificateException {
        String serverDN = serverCert.getSubjectX500Principal().getName(X500Principal.RFC2253);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate ca = cf.generateCertificate(MyApplication.appContext.getResources().openRawResource(R.raw.mycert));
        String expectedDN = ((X509Certificate)ca).getSubjectX500Principal().getName(X500Principal.RFC2253);

        return serverDN.equalsIgnoreCase(expectedDN);
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean ret = false;
        try {
            String post_url = "https://server.example/testdir/act/";
            if (task.mode == 0) {
                post_url += "sendmail";
            } else {
                post_url += "sendcode";
            }
            URL url = new URL(post_url);
            if (hostname.equalsIgnoreCase(url.getHost())) {
                // Index 0 is the peer's own certificate, the first entry of the chain the session
                // reports.
                ret = matchesServerCert((X509Certificate) session.getPeerCertificates()[0]);
            }
        }
        catch (SSLPeerUnverifiedException | CertificateException | MalformedURLException exception) {
            // Any of these failures leaves ret false, so the connection is refused.
            exception.printStackTrace();
        }
        return ret;
    }
}
