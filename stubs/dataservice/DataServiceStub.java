/*
 * A stand-in for the data service that WSStubConnections talks to, on localhost: it stores uploaded segments,
 * joins them into one file in a background thread and answers the status of that assembly.
 * Usage: DataServiceStub [port, 8080] [storage folder, storage] [token, none] [https, with a throwaway certificate]
 */
package dataservice;

import com.sun.jersey.core.util.ReaderWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.DigestOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.ws.rs.core.MediaType;

import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

public class DataServiceStub implements HttpHandler {

    private final Map<String, String> statuses = new ConcurrentHashMap<String, String>();
    private final File storage;
    private final String token;

    private DataServiceStub(File storage, String token) {
        this.storage = storage;
        this.token = token;
    }

    public static void main(String[] args) throws Exception {
        boolean https = args.length > 3 && args[3].equals("https");
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "storage"), args.length > 2 ? args[2] : "", https);
        System.out.println("Data service stand-in at " + (https ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the stand-in on localhost.
     *
     * @param port     The port to listen on, 0 for a free one
     * @param storage  The folder to store the files in
     * @param token    The Authorization header that requests must carry, or "" for none
     * @param https    Whether to serve https, with a self-signed certificate made for this start
     * @return         The started server
     */
    public static HttpServer start(int port, File storage, String token, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        HttpServer server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
        if (https)
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(getSelfSignedSSLContext()));
        server.createContext("/data/", new DataServiceStub(storage, token));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!token.isEmpty() && !token.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "Not authorized");
                return;
            }
            // /data/<request>/<data root subfolder>/<file name>
            String[] path = exchange.getRequestURI().getPath().split("/", 4);
            String name = path[3].substring(path[3].lastIndexOf('/') + 1);
            Map<String, String> query = new HashMap<String, String>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            File dir = new File(new File(storage, path[3].substring(0, path[3].length() - name.length())), query.get("furtherDir"));
            String key = new File(dir, name).getPath();

            if (path[2].equals("uploadSegment")) {
                MIMEMessage message = new MIMEMessage(exchange.getRequestBody(),
                        MediaType.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).getParameters().get("boundary"));
                byte[] bytes = read(message.getPart(0));
                if (!Arrays.equals(MessageDigest.getInstance("MD5").digest(bytes), read(message.getPart(1)))) {
                    answer(exchange, 400, "The MD5 checksum does not match segment " + name);
                    return;
                }
                dir.mkdirs();
                Files.write(new File(dir, name).toPath(), bytes);
                answer(exchange, 200, "Stored segment " + name);
            } else if (path[2].equals("assembleSegmentsBg")) {
                statuses.put(key, "in progress");
                new Thread() {
                    @Override
                    public void run() {
                        statuses.put(key, assemble(dir, query.get("newFileName"), Integer.parseInt(query.get("segmentsCount")), query.get("fileMd5Sum")));
                    }
                }.start();
                answer(exchange, 200, "Started the assembly of " + name);
            } else if (path[2].equals("assembleSegmentsBgStatus")) {
                String status = statuses.get(key);
                answer(exchange, 200, status != null ? status : "No assembly was started for " + name);
            } else {
                answer(exchange, 404, "No such request");
            }
        } catch (Exception e) {
            answer(exchange, 500, e.toString());
        }
    }

    private static String assemble(File dir, String newFileName, int segmentsCount, String fileMd5Sum) {
        MessageDigest digest;
        try (OutputStream out = new DigestOutputStream(new FileOutputStream(new File(dir, newFileName)), digest = MessageDigest.getInstance("MD5"))) {
            for (int i = 0; i < segmentsCount; i++) {
                File segment = new File(dir, newFileName + "." + i);
                if (!segment.isFile())
                    return "failed: segment " + segment.getName() + " is missing";
                Files.copy(segment.toPath(), out);
            }
        } catch (Exception e) {
            return "failed: " + e;
        }
        String md5 = String.format("%032x", new BigInteger(1, digest.digest()));
        return md5.equalsIgnoreCase(fileMd5Sum) ? "done" : "failed: the MD5 checksum " + md5 + " does not match " + fileMd5Sum;
    }

    private static byte[] read(MIMEPart part) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ReaderWriter.writeTo(part.readOnce(), bytes);
        return bytes.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static SSLContext getSelfSignedSSLContext() throws Exception {
        File keyStoreFile = File.createTempFile("dataservice", ".p12");
        keyStoreFile.delete();
        keyStoreFile.deleteOnExit();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(keyManagers.getKeyManagers(), null, null);
        return ctx;
    }
}
