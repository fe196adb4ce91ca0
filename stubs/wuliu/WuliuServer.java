// Stand-in for the app's "wuliu" back end, which can't be had: a plain JDK HTTP server that answers
// Login, Dddinfo and Dddxg under /wuliu/ from a small text file of users and dispatch orders.
// Run from the project root: java stubs/wuliu/WuliuServer.java [port] [data file]
package wuliu;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WuliuServer {
    // an order is {username, date, did, status, jzfs, linkman, ...}: KEYS name the fields from did on
    private static final String[] KEYS = {"did", "status", "jzfs", "linkman", "pname", "linkmethod", "startpoint", "endpoint", "chargeman"};

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/wuliu/wuliu.txt");
        System.out.println("wuliu stand-in on http://localhost:" + server.getAddress().getPort() + "/wuliu/");
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        Map<String, String> passwords = new HashMap<>();
        List<String[]> orders = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(dataFile), UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("user")) {
                passwords.put(f[1], f[2]);
            } else if (f[0].equals("order")) {
                orders.add(Arrays.copyOfRange(f, 1, f.length));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/wuliu/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            String answer;
            switch (exchange.getRequestURI().getPath().substring("/wuliu/".length())) {
                case "Login":
                    String password = passwords.get(query.get("username"));
                    answer = password != null && password.equals(query.get("password")) ? "success" : "fail";
                    break;
                case "Dddinfo":
                    StringBuilder json = new StringBuilder("[");
                    orders.stream()
                            .filter(o -> o[0].equals(query.get("username")) && o[1].compareTo(query.getOrDefault("time", "")) <= 0)
                            .sorted(Comparator.comparing((String[] o) -> o[1]).reversed())
                            .forEach(o -> {
                                json.append(json.length() > 1 ? ",{" : "{");
                                for (int i = 0; i < KEYS.length; i++) {
                                    json.append(i > 0 ? "," : "").append(quote(KEYS[i])).append(':').append(quote(o[i + 2]));
                                }
                                json.append('}');
                            });
                    answer = json.append(']').toString();
                    break;
                case "Dddxg":
                    answer = "fail";
                    for (String[] o : orders) {
                        if (o[2].equals(query.get("did"))) {
                            o[3] = String.format("%02d", Math.min(9, Integer.parseInt(o[3]) + 1));
                            answer = "success";
                        }
                    }
                    break;
                default:
                    answer = "not found";
            }
            byte[] body = answer.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(answer.equals("not found") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
