package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Each EMM request against a server on 127.0.0.1, and the client certificate.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EMMHttpClientTest {

    /**
     * Synchronized because the handler appends from the server's dispatcher thread while the test
     * thread reads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private String base;
    private Context context;
    private WWidgetData widget;

    @Before
    public void setUp() throws IOException {
        context = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
        widget = new WWidgetData();
        widget.m_appId = "rootApp";
        widget.m_appkey = "key";
        // Port 0 lets the system pick a free port, which is read back to build base; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // An absent header prints as null, for example cookie=null; the tests take the
                // varifyApp value as everything up to the first newline, so the newline must stay
                // the separator before the body.
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
                        + " varifyApp=" + exchange.getRequestHeaders().getFirst("varifyApp") + "\n" + body);
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/missing")) {
                    reply(exchange, 404, "no");
                    return;
                }
                // Only /file sets a cookie, for the test that checks the client stores cookies
                // from replies.
                if (path.equals("/file")) {
                    exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
                }
                // A GET has an empty body, so its reply is just "reply:".
                reply(exchange, 200, "reply:" + body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        EMMHttpClient.setCertificate(false, null, null, null);
    }

    @Test
    public void postsAndGetsWithCookieAndVerifyHeader() throws Exception {
        // The cookie is registered for /post, yet the GET to /get below is expected to carry it
        // too.
        CookieManager.getInstance().setCookie(base + "/post", "user=u1");

        assertEquals("reply:hello", EMMHttpClient.sendPostData("hello", base + "/post", context, widget));
        String request = requests.get(0);
        assertTrue(request, request.startsWith("POST /post cookie=user=u1 varifyApp="));
        // Adding 10 skips the label varifyApp=, so for a record "POST /post cookie=user=u1
        // varifyApp=T;X" followed by a newline, verify is "T;X" and time is "T".
        String verify = request.substring(request.indexOf("varifyApp=") + 10, request.indexOf('\n'));
        String time = verify.substring(0, verify.indexOf(';'));
        // The header must equal the code computed from the widget and that time, and a changed
        // time must give a different code, so the time really enters the code.
        assertEquals(EMMUtility.getAppVerifyCode(widget, time), verify);
        assertFalse(verify.equals(EMMUtility.getAppVerifyCode(widget, time + "1")));

        // A 404 reply yields null rather than its body "no".
        assertNull(EMMHttpClient.sendPostData("hello", base + "/missing", context, widget));

        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("name", "值 1"));
        // The form body is URL-encoded in UTF-8: 值 becomes %E5%80%BC and the space becomes +, and
        // the server echoes that back.
        assertEquals("reply:name=%E5%80%BC+1", EMMHttpClient.sendPostDataByNameValuePair(base + "/form", form, context, widget));

        File upload = Files.createTempFile("upload", ".txt").toFile();
        Files.write(upload.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        // The server echoes the whole multipart body, so the checks find each part's name, the
        // form value unencoded, and the file under its own file name with its content.
        String multipart = EMMHttpClient.sendPostWithFile(base + "/upload", form, Collections.singletonMap("doc", upload.getPath()), context, widget);
        assertTrue(multipart, multipart.contains("name=\"name\"") && multipart.contains("值 1"));
        assertTrue(multipart, multipart.contains("name=\"doc\"; filename=\"" + upload.getName() + "\"") && multipart.contains("file body"));

        assertEquals("reply:", EMMHttpClient.getGetData(base + "/get", context, widget));
        assertTrue(requests.get(requests.size() - 1).startsWith("GET /get cookie=user=u1 varifyApp="));

        // downloadImage returns the reply bytes unchanged; an empty URL gives null, and isNetWork
        // is asserted false in this environment.
        assertArrayEquals("reply:".getBytes(StandardCharsets.UTF_8), EMMHttpClient.downloadImage(base + "/image"));
        assertNull(EMMHttpClient.downloadImage(""));
        assertFalse(EMMHttpClient.isNetWork());
        // No message logged under the EMM tag may contain the cookie or the form value, or begin
        // with the verify header.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EMM")) {
            assertFalse(item.msg, item.msg.contains("user=u1") || item.msg.contains("值 1") || item.msg.startsWith("varifyApp="));
        }
    }

    @Test
    public void fileDownloadStoresTheReplyCookie() throws Exception {
        File target = Files.createTempFile("download", ".bin").toFile();

        // The reply body is written into target and true is returned; the reply's "sid=abc;
        // Path=/" is stored, and getCookie gives back only the name and value.
        assertTrue(EMMHttpClient.getGetFileData(base + "/file", context, widget, target));
        assertEquals("reply:", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals("sid=abc", EMMHttpClient.getCookie(base + "/file"));

        EMMHttpClient.getGetData(base + "/file", context, widget);
        // The download was request 0, so request 1 is this GET, and it must now send only the
        // stored sid=abc.
        assertTrue(requests.get(1), requests.get(1).startsWith("GET /file cookie=sid=abc "));
        assertFalse(EMMHttpClient.getGetFileData(base + "/missing", context, widget, target));
    }

    @Test
    public void clientCertificateIsPresented() throws Exception {
        File dir = Files.createTempDirectory("certs").toFile();
        KeyStore serverKeys = makeKeyStore(dir, "server", "CN=127.0.0.1", "serverpw");
        KeyStore clientKeys = makeKeyStore(dir, "client", "CN=emm-client", "clientpw");
        File trustFile = new File(dir, "trust.p12");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", serverKeys.getCertificate("server"));
        OutputStream out = new FileOutputStream(trustFile);
        trust.store(out, "trustpw".toCharArray());
        out.close();
        // These JVM-wide trust-store properties are how the client comes to trust the server; the
        // finally block clears them again.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trustpw");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, "serverpw".toCharArray());
        // The server trusts only the client's certificate.
        KeyStore clientTrust = KeyStore.getInstance("PKCS12");
        clientTrust.load(null, null);
        clientTrust.setCertificateEntry("client", clientKeys.getCertificate("client"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(clientTrust);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext) {

            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                // With client authentication required, a handshake without an accepted certificate
                // fails, and the two assertNull checks below rely on that.
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        https.createContext("/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The cast holds because this handler is on the HttpsServer; the reply is the
                // subject of the certificate the client presented.
                reply(exchange, 200, ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName());
            }
        });
        https.start();
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/who";
        try {
            EMMHttpClient.setCertificate(true, "clientpw", new File(dir, "client.p12").getPath(), context);
            // Getting CN=emm-client back shows the certificate from client.p12 was presented.
            assertEquals("CN=emm-client", EMMHttpClient.getGetData(url, context, widget));

            EMMHttpClient.setCertificate(true, "wrongpw", new File(dir, "client.p12").getPath(), context);
            // A wrong keystore password, like no certificate at all below, makes getGetData return
            // null instead of throwing.
            assertNull(EMMHttpClient.getGetData(url, context, widget));

            EMMHttpClient.setCertificate(false, null, null, null);
            assertNull(EMMHttpClient.getGetData(url, context, widget));
        } finally {
            https.stop(0);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }

    private static KeyStore makeKeyStore(File dir, String alias, String dname, String password) throws Exception {
        File file = new File(dir, alias + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", dname,
                "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
        // The output is read to the end before waitFor so keytool cannot stall on a full pipe;
        // stderr is merged into it and shown if the exit code is not 0.
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        store.load(in, password.toCharArray());
        in.close();
        return store;
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        // The length sent is the UTF-8 byte count, not the string length, so text with 值 gets the
        // right Content-Length; closing the body stream completes the exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
