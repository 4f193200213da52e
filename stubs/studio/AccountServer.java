// Stand-in for the studio's account server (https://www.studio.example/auth/), a sign-in service
// that can't be had here: it answers from its input and keeps its accounts in memory. It serves
// HTTPS on 127.0.0.1:443 with the key in the key store that javax.net.ssl.keyStore names;
// stubs/hosts points www.studio.example here.
package studio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import cn.smssdk.SMSSDK;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountServer {
    private static final int STATE_OK = 200;
    private static final int STATE_NO_MAIL = 304;
    private static final int STATE_BAD_LOGIN = 305;
    private static final int STATE_TAKEN = 306;

    /** username to {password, email, uid} */
    private final Map<String, String[]> accounts = new HashMap<String, String[]>();
    /** phone number to uid */
    private final Map<String, String> phoneUids = new HashMap<String, String>();
    private int lastUid = 10000;
    private HttpsServer server;

    public static AccountServer start() throws Exception {
        AccountServer accountServer = new AccountServer();
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/auth/", accountServer.new Handler());
        server.start();
        accountServer.server = server;
        return accountServer;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String answer(String path, Map<String, String> form) {
        if (path.endsWith("/registeruser.php")) {
            String username = form.get("username");
            if (username == null || accounts.containsKey(username)) {
                return state(STATE_TAKEN);
            }
            String uid = String.valueOf(++lastUid);
            accounts.put(username, new String[]{form.get("password"), form.get("email"), uid});
            return uid(uid);
        } else if (path.endsWith("/login.php")) {
            String phone = form.get("phonenumber");
            if (phone != null) {
                String code = SMSSDK.codeSentTo(phone);
                if (code == null || !code.equals(form.get("code"))) {
                    return state(STATE_BAD_LOGIN);
                }
                if (!phoneUids.containsKey(phone)) {
                    phoneUids.put(phone, String.valueOf(++lastUid));
                }
                return uid(phoneUids.get(phone));
            }
            String[] account = accounts.get(form.get("username"));
            if (account == null || !account[0].equals(form.get("password"))) {
                return state(STATE_BAD_LOGIN);
            }
            return uid(account[2]);
        } else if (path.endsWith("/findPassword.php")) {
            for (String[] account : accounts.values()) {
                if (account[1] != null && account[1].equals(form.get("email"))) {
                    return state(STATE_OK);
                }
            }
            return state(STATE_NO_MAIL);
        }
        return null;
    }

    private static String state(int state) {
        return "{\"state\":" + state + "}";
    }

    private static String uid(String uid) {
        return "{\"state\":" + STATE_OK + ",\"uid\":\"" + uid + "\"}";
    }

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String answer = answer(exchange.getRequestURI().getPath(), form);
            byte[] bytes = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }
}
