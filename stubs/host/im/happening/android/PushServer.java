// Replacement for the push server (https://push.example), run in its own process on 127.0.0.1:443:
// prints and answers 200 to POST /push/android/<token>[/<rpc>], and stores the body of
// PUT /upload/<name> under target/uploads. start() runs it from the app's side with the key that
// the build made, and hands back what it prints.
package im.happening.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushServer {
    static final File UPLOADS = new File("target/uploads");

    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    private PushServer(Process process) {
        this.process = process;
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/push/android/", exchange -> {
            String body = new String(read(exchange), StandardCharsets.UTF_8);
            answer(exchange, "POST".equals(exchange.getRequestMethod()) ? 200 : 405, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body, "ok");
        });
        server.createContext("/upload/", exchange -> {
            byte[] body = read(exchange);
            File file = new File(UPLOADS, new File(exchange.getRequestURI().getPath()).getName());
            if (!"PUT".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), "only PUT");
                return;
            }
            UPLOADS.mkdirs();
            Files.write(file.toPath(), body);
            answer(exchange, 200, "PUT " + exchange.getRequestURI().getPath() + " " + body.length + " bytes", "stored " + file.getName());
        });
        server.start();
        System.out.println("ready");
    }

    private static byte[] read(HttpExchange exchange) throws java.io.IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        return body.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String line, String reply) throws java.io.IOException {
        System.out.println(line);
        byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    // runs the server in its own process and waits until it listens
    public static PushServer start() throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", "target/test-classes", PushServer.class.getName(),
            System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"))
            .redirectErrorStream(true).start();
        final PushServer server = new PushServer(process);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    server.lines.add(line);
                }
            } catch (java.io.IOException e) {
                // the process has ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        String first = server.next(20000);
        if (!"ready".equals(first)) {
            process.destroy();
            throw new IllegalStateException("push server did not start: " + first);
        }
        return server;
    }

    // the next line that the server printed, or null when none came in time
    public String next(long timeoutMillis) throws InterruptedException {
        return lines.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
