package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the activation (licence) server that app.model.GalsaliaApi posts to
 * (https://server.example/testdir/act/sendmail and .../sendcode). It is a small HTTPS server on
 * 127.0.0.1:443 with the self-signed certificate that src/main/res/raw/mycert holds (its key is in
 * activation-server.p12 beside this file). It reads each POST and always refuses: it answers
 * "ret=10<br>" and never a certificate. The host name reaches it through the JVM setting
 * -Djdk.net.hosts.file=stubs/hosts (surefire's argLine in pom.xml).
 */
public class ActivationServer implements HttpHandler, AutoCloseable {
    public static final char[] PASSWORD = "stand-in".toCharArray();
    /** Each request as "path body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final HttpsServer server;

    public ActivationServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin/activation-server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create();
        // another run on this machine may hold the port for a moment
        for (int i = 0; ; i++) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
                break;
            } catch (BindException e) {
                if (i == 100) throw e;
                Thread.sleep(200);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/testdir/act/", this);
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestURI().getPath() + " " + body);
        byte[] reply = "ret=10<br>\n".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
