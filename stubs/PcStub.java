/*
 * Stand-in for the Dravolix server of a computer on the local network (not the real server): it
 * answers GET /api/descobrir with {"app":"Dravolix","nome":NAME,"id":ID} and nothing else.
 * Run: java stubs/PcStub.java ADDRESS:PORT NAME ID   (e.g. 127.0.0.3:8421 Casa pc-1)
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PcStub {
    public static void main(String[] args) throws Exception {
        String[] endereco = args[0].split(":");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(endereco[0], Integer.parseInt(endereco[1])), 0);
        byte[] body = ("{\"app\":\"Dravolix\",\"nome\":" + quote(args[1]) + ",\"id\":" + quote(args[2]) + "}")
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/", ex -> {
            boolean ok = "GET".equals(ex.getRequestMethod())
                    && "/api/descobrir".equals(ex.getRequestURI().getPath());
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            if (ok) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("PC " + args[1] + " em http://" + args[0]);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
