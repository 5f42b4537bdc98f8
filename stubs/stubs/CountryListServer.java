package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the country-list download server that CountryCidrFilter.CountryDataLoader fetches
 * https://downloads.example/cidr/cidrout.zip from. It is a small HTTPS server on 127.0.0.1:443
 * that answers that path with a zip holding the list it is given (one entry, countries.dat, lines
 * "CC\ta.b.c.d/len"). Its key pair and self-signed certificate (CN and SAN downloads.example) are
 * made at run time with the JDK's keytool; trustingSocketFactory() trusts that certificate alone,
 * for a test to install as the default. The host name reaches 127.0.0.1 through
 * -Djdk.net.hosts.file=stubs/hosts.
 */
public class CountryListServer implements AutoCloseable {
    public static final char[] PASSWORD = "stand-in".toCharArray();
    public final HttpsServer server;
    public final KeyStore keyStore;
    public int requests = 0;

    public CountryListServer(String list) throws Exception {
        File dir = Files.createTempDirectory("cidr-server").toFile();
        File p12 = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=downloads.example", "-ext", "SAN=dns:downloads.example",
                "-storetype", "PKCS12", "-keystore", p12.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("countries.dat"));
            zip.write(list.getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
        }
        final byte[] body = bytes.toByteArray();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/cidr/cidrout.zip", exchange -> {
            requests++;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** A socket factory that trusts this server's certificate and no other. */
    public SSLSocketFactory trustingSocketFactory() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", keyStore.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
