package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the maker's firmware server, which can't be had here. A small HTTP server on
 * loopback that serves the images in its folder: GET /firmware/NAME gives the file NAME, and
 * GET /firmware/latest the newest of them, by the version in their names. Anything else is 404.
 */
public final class FirmwareServer {
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
    private static HttpServer server;
    private static volatile boolean silent;

    private FirmwareServer() {}

    /**
     * Starts the server once for this process; it answers again if it was silent.
     */
    public static synchronized void start(int port, final File folder) throws IOException {
        silent = false;
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/firmware/", exchange -> {
            if (silent) {
                return;
            }
            String name = exchange.getRequestURI().getPath().substring("/firmware/".length());
            File file = name.equals("latest") ? newest(folder) : new File(folder, name);
            byte[] body = file != null && file.isFile() && !name.contains("/") ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Makes the server take requests and answer none, as a server that hangs */
    public static void staySilent() {
        silent = true;
    }

    private static File newest(File folder) {
        File newest = null;
        long newestVersion = -1;
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".bin"));
        for (File file : files != null ? files : new File[0]) {
            Matcher m = VERSION.matcher(file.getName());
            long version = 0;
            if (m.find()) {
                for (int part = 1; part <= 4; part++) {
                    version = version * 10000 + Long.parseLong(m.group(part));
                }
            }
            if (version > newestVersion) {
                newest = file;
                newestVersion = version;
            }
        }
        return newest;
    }
}
