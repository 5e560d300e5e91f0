/*
 * Stand-in for the key server that cryptID-util's Communicator asks, for local runs and tests.
 * Start it with one command, from the JDK alone:
 *     java stubs/keyserver/KeyServer.java RECORDS_DIR [PORT]
 * It answers from plain files in RECORDS_DIR, read again on every request:
 *     GET /keys?FIELD=VALUE   keys.tsv: its header line, then every record whose FIELD is VALUE
 *     GET /users?FIELD=VALUE  users.tsv: the same
 *     GET /pubkey?fp=FP       FP.asc: the armored public key
 * The .tsv files hold one record per line, fields separated by tabs, field names on the first
 * line. Nothing found answers 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class KeyServer {

    public static void main(String[] args) throws IOException {
        final File dir = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String table = exchange.getRequestURI().getPath().substring(1);
                String[] query = exchange.getRequestURI().getQuery().split("=", 2);
                StringBuilder answer = new StringBuilder();
                if (table.equals("pubkey")) {
                    File key = new File(dir, query[1] + ".asc");
                    if (key.isFile()) {
                        answer.append(new String(Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8));
                    }
                } else {
                    List<String> lines = Files.readAllLines(new File(dir, table + ".tsv").toPath());
                    int field = Arrays.asList(lines.get(0).split("\t")).indexOf(query[0]);
                    for (String line : lines.subList(1, lines.size())) {
                        if (field >= 0 && line.split("\t", -1)[field].equals(query[1])) {
                            answer.append(line).append('\n');
                        }
                    }
                    if (answer.length() > 0) {
                        answer.insert(0, lines.get(0) + "\n");
                    }
                }
                byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                System.out.println("KEY SERVER > " + exchange.getRequestURI() + " " + (body.length > 0 ? 200 : 404));
                exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        System.out.println("KEY SERVER > Serving " + dir + " on port " + port);
    }
}
