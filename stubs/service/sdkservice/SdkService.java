/*
 * Stand-in for the SDK's service at www.sdk-service.example, with the China Unicom and China Telecom
 * gateways on it, for the tests and the example. It is reached through the JVM's https.proxyHost and
 * https.proxyPort settings, which start() points at a loopback port of its own: it answers the
 * CONNECT for the service's host there and serves TLS with the self-signed certificate of
 * stubs/sdk-service.p12, the trust store that surefire's argLine names. Its register of apps is
 * filled by its starter, as the service's console would; its codes other than "0" are its own.
 * See the README.
 */
package sdkservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class SdkService {
    private static final String HOST = "www.sdk-service.example";
    private static final long ACCESS_CODE_LIFETIME = 600;

    /** packageName to {appId, appKey, appSecret} */
    private final Map<String, String[]> apps = new ConcurrentHashMap<>();
    /** accessCode to the time it expires */
    private final Map<String, Long> accessCodes = new ConcurrentHashMap<>();
    private final String lineNumber;
    private final HttpsServer server;
    private final ServerSocket proxy;

    /**
     * Starts the service for a phone whose line number the gateways see as lineNumber.
     */
    public static SdkService start(String lineNumber) throws Exception {
        return new SdkService(lineNumber);
    }

    private SdkService(String lineNumber) throws Exception {
        this.lineNumber = lineNumber;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/ytx-api/v1.0.0/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        server.start();
        proxy = new ServerSocket(0, 50, loopback);
        thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = proxy.accept();
                        thread(new Runnable() {
                            @Override
                            public void run() {
                                tunnel(client);
                            }
                        });
                    }
                } catch (IOException closed) {
                    // stop() closed the proxy
                }
            }
        });
        System.setProperty("https.proxyHost", loopback.getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    public void register(String packageName, String appId, String appKey, String appSecret) {
        apps.put(packageName, new String[]{appId, appKey, appSecret});
    }

    /**
     * The proxy settings stay, so that requests to the service then fail here.
     */
    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Answers a CONNECT for the service's host and carries its bytes to the HTTPS server.
     */
    private void tunnel(Socket client) {
        try (Socket socket = client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            final OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT " + HOST + ":443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                final InputStream fromTarget = target.getInputStream();
                thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fromTarget.transferTo(out);
                        } catch (IOException ignored) {
                        }
                    }
                });
                in.transferTo(target.getOutputStream());
            }
        } catch (IOException ignored) {
        }
    }

    private void respond(HttpExchange exchange) throws IOException {
        String answer;
        try (InputStream body = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            answer = answer(path.substring("/ytx-api/v1.0.0/".length()), new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8))).toString();
        } catch (Exception e) {
            answer = reply("40000", "请求无法读取: " + e.getMessage()).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject request) {
        if (path.equals("loginToken/getApp")) {
            String[] app = apps.get(request.optString("packageName"));
            if (app == null) {
                return reply("40001", "应用未注册: " + request.optString("packageName"));
            }
            return reply("0", "", "appId", app[0], "appKey", app[1], "appSecret", app[2]);
        }
        // the gateways: China Unicom checks appKey, China Telecom appSecret
        String[] operator = path.split("/");
        int secret = operator[0].equals("unicom") ? 1 : 2;
        String[] app = null;
        for (String[] registered : apps.values()) {
            if (registered[0].equals(request.optString("appId"))) {
                app = registered;
            }
        }
        if (app == null || !app[secret].equals(request.optString(secret == 1 ? "appKey" : "appSecret"))) {
            return reply("40002", "appId或密钥错误");
        }
        switch (operator[1]) {
            case "getAccessCode":
                return reply("0", "", "token", UUID.randomUUID().toString());
            case "preLogin":
                String accessCode = UUID.randomUUID().toString();
                accessCodes.put(accessCode, System.currentTimeMillis() + ACCESS_CODE_LIFETIME * 1000);
                String securityPhone = lineNumber.substring(0, 3) + "****" + lineNumber.substring(lineNumber.length() - 4);
                return reply("0", "", "accessCode", accessCode, "securityPhone", securityPhone, "expiresIn", ACCESS_CODE_LIFETIME);
            case "oneClickLogin":
                Long expires = accessCodes.remove(request.optString("accessCode"));
                if (expires == null || expires < System.currentTimeMillis()) {
                    return reply("40003", "accessCode无效、已使用或已过期");
                }
                return reply("0", "", "token", UUID.randomUUID().toString());
            default:
                return reply("40004", "接口不存在: " + path);
        }
    }

    private static JSONObject reply(String code, String msg, Object... data) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("code", code);
        reply.put("msg", msg);
        if (data.length > 0) {
            Map<String, Object> fields = new HashMap<>();
            for (int i = 0; i < data.length; i += 2) {
                fields.put((String) data[i], data[i + 1]);
            }
            reply.put("data", new JSONObject(fields));
        }
        return new JSONObject(reply);
    }
}
