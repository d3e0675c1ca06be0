// Stand-in for the update API: answers /legacy/update.php?resource=N with the version given for N.
package stubs;

import java.net.InetSocketAddress;
import java.util.*;

import com.sun.net.httpserver.HttpServer;

public class UpdateApi {
    public static final Map<String, String> versions = new Hashtable<>();

    /** Start: PORT (0: any free) RESOURCE=VERSION...; sets spigot.api in this JVM. */
    public static void main(String[] args) throws Exception {
        for (String v : Arrays.copyOfRange(args, 1, args.length)) versions.put(v.split("=")[0], v.split("=")[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/legacy/update.php", x -> {
            String version = versions.get(x.getRequestURI().getQuery().replace("resource=", ""));
            x.sendResponseHeaders(version == null ? 404 : 200, 0);
            x.getResponseBody().write((version == null ? "Invalid resource" : version).getBytes());
            x.close();
        });
        server.start();
        // Points spigot.api at this local server, so updaters in this JVM query it instead of the
        // public API.
        System.setProperty("spigot.api", "http://127.0.0.1:" + server.getAddress().getPort());
    }
}
