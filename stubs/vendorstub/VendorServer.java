// Stand-in for the SDK vendor's servers (msc. and info.sdkvendor.example and their vpc-st./vpc-dev. variants),
// for tests and host runs only: it answers from the files of a data directory (layout in README.md).
package vendorstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {
    private static final File KEY_STORE = new File("stubs/vendorstub/server.p12");
    private static final File SIGNING_KEY = new File("stubs/vendorstub/nci_signing_key.pem");
    /** Name and capture activity the SDK registers with NCI (QuadeNiaSDKFacade.registerNCI, Intercept). */
    private static final String NCI_APP = "QuadeNia";
    private static final String NCI_ACTIVITY = "jp.co.quadenia.quadenia.Intercept";

    private final File dataDir;
    private final Map<String, List<String>> received = new HashMap<>();
    private volatile boolean refusing;
    private HttpsServer https;
    private HttpServer http;

    public VendorServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Listens on 127.0.0.1:443 (HTTPS) and 127.0.0.1:80 (HTTP). */
    public void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer s : new HttpServer[] {https, http}) {
            s.createContext("/", this::handle);
            s.start();
        }
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** While true every request is answered 500 and not kept. */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    /** The raw request bodies (form-encoded) answered 200 on this path, oldest first. */
    public synchronized List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        byte[] reply;
        try {
            if (refusing) {
                throw new IllegalStateException("refusing");
            }
            Map<String, String> form = form(body);
            if (path.startsWith("/log/")) {
                reply = new byte[0];
            } else if (path.equals("/config/nci/")) {
                reply = nciConfig(form.get("data"));
            } else if (path.endsWith("/intercept_config.json")) {
                reply = settings(path, form);
            } else if (path.contains("/ivr_version_")) {
                reply = read(new File(dataDir, path.replace("/ivr_version_", "/ivr_resource_") + "/ver")).trim()
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.contains("/ivr_resource_") && path.endsWith(".zip")) {
                reply = zipFolder(new File(dataDir, path.substring(0, path.length() - 4)));
            } else {
                reply = Files.readAllBytes(new File(dataDir, path).toPath());
            }
            synchronized (this) {
                received.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
            }
        } catch (IOException e) {
            status = 404;
            reply = new byte[0];
        } catch (Exception e) {
            status = 500;
            reply = new byte[0];
        }
        // One request a connection: no client keeps one that a stopped server would leave it with.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** data/<package>/intercept_config.json: type=veronly gives its version, extension=zip a zip of it. */
    private byte[] settings(String path, Map<String, String> form) throws IOException {
        File file = new File(dataDir, path);
        String json = read(file);
        if ("veronly".equals(form.get("type"))) {
            return find(json, "\"version\"\\s*:\\s*\"(\\d{14})\"").getBytes(StandardCharsets.UTF_8);
        }
        if (!"zip".equals(form.get("extension"))) {
            return json.getBytes(StandardCharsets.UTF_8);
        }
        // ZipConfigTask extracts the entry named as the file in the URL.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(file.getName()));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * The NCI intercept config (AssetConfigParser's format) for the posted dnis_list, signed as SignedAssetReader
     * checks it. The capture activity's package is the one whose settings carry the posted application_id.
     */
    private byte[] nciConfig(String data) throws Exception {
        String appId = find(data, "\"application_id\"\\s*:\\s*\"([^\"]*)\"");
        String pkg = null;
        for (File dir : new File(dataDir, "data").listFiles()) {
            File settings = new File(dir, "intercept_config.json");
            if (settings.isFile() && Pattern.compile("\"application_id\"\\s*:\\s*\"" + Pattern.quote(appId) + "\"")
                    .matcher(read(settings)).find()) {
                pkg = dir.getName();
            }
        }
        if (pkg == null) {
            throw new IOException("no settings with application_id " + appId);
        }
        StringBuilder intercepts = new StringBuilder();
        Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(find(data, "\"dnis_list\"\\s*:\\s*\\[([^\\]]*)\\]"));
        while (m.find()) {
            intercepts.append(intercepts.length() > 0 ? "," : "").append("{\"phoneNumber\":\"").append(m.group(1))
                    .append("\",\"params\":\"\",\"interceptType\":\"launchAndEndCall\"}");
        }
        String config = "{\"config\":{\"listOfApps\":[{\"applicationCode\":\"" + NCI_APP + "\",\"launchString\":\""
                + pkg + "/" + NCI_ACTIVITY + "\",\"intercepts\":[" + intercepts + "]}]}}";
        String pem = read(SIGNING_KEY).replaceAll("-----[A-Z ]+-----", "");
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(key);
        sig.update(config.getBytes(StandardCharsets.UTF_8));
        return (config + '\0' + Base64.getEncoder().encodeToString(sig.sign())).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] zipFolder(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder.toPath())) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(folder.toPath().relativize(f).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(f));
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) {
            throw new IllegalArgumentException("not found: " + regex);
        }
        return m.group(1);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
