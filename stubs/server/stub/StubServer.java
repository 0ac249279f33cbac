/*
 * Replacement for the two web services the app calls, which cannot be had here: the number lookup
 * (GET /api?country_code=&number=) and the weather service's current weather (GET /weather?q=&units=).
 * It answers from data.tsv beside it. Run it by itself with
 *   java stubs/server/stub/StubServer.java [port] [data file]
 * and point the app at it with -Dcallcode.api.url=http://127.0.0.1:PORT and
 * -Dweather.api.url=http://127.0.0.1:PORT.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the two JSON endpoints from rows of a tab-separated file read once at start. /api picks,
 * among the number rows for the country code, the one whose prefix is the longest start of the
 * number. /weather takes the first weather row matching the city and, if one is given, the state;
 * it converts Celsius to Fahrenheit for units=imperial and sets sunrise and sunset to today's
 * times in the row's zone. Every reply goes out with HTTP status 200, including the empty lookup
 * and the city-not-found body.
 */
public class StubServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/stub/data.tsv");
        HttpServer server = start(port, data);
        System.out.println("Stub services on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, Path data) throws IOException {
        List<String[]> numbers = new ArrayList<>();
        List<String[]> cities = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] row = line.split("\t", -1);
            if (row[0].equals("number")) {
                numbers.add(row);
            } else if (row[0].equals("weather")) {
                cities.add(row);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", exchange -> answer(exchange, lookup(numbers, query(exchange))));
        server.createContext("/weather", exchange -> answer(exchange, weather(cities, query(exchange))));
        server.start();
        return server;
    }

    /** The place of the longest area-code prefix of the national number for its country code. */
    static String lookup(List<String[]> numbers, Map<String, String> query) {
        String number = query.getOrDefault("number", "");
        String[] best = null;
        for (String[] row : numbers) {
            if (row[1].equals(query.get("country_code")) && number.startsWith(row[2])
                    && (best == null || row[2].length() > best[2].length())) {
                best = row;
            }
        }
        if (best == null) {
            return "{\"data\":[]}";
        }
        return "{\"data\":[{\"city\":\"" + best[3] + "\",\"state\":\"" + best[4] + "\",\"country\":\""
                + best[5] + "\",\"zone_id\":\"" + best[6] + "\"}]}";
    }

    /** Current weather of "city, state" (the state may be empty); cod 404 for an unknown city. */
    static String weather(List<String[]> cities, Map<String, String> query) {
        String q = query.getOrDefault("q", "");
        int comma = q.indexOf(',');
        String city = (comma < 0 ? q : q.substring(0, comma)).trim();
        String state = comma < 0 ? "" : q.substring(comma + 1).trim();
        for (int i = 0; i < cities.size(); i++) {
            String[] row = cities.get(i);
            if (row[1].equalsIgnoreCase(city) && (state.isEmpty() || row[2].equalsIgnoreCase(state))) {
                double celsius = Double.parseDouble(row[5]);
                double temp = "imperial".equals(query.get("units")) ? celsius * 9 / 5 + 32 : celsius;
                ZoneId zone = ZoneId.of(row[8]);
                long sunrise = LocalDate.now(zone).atTime(LocalTime.parse(row[9])).atZone(zone).toEpochSecond();
                long sunset = LocalDate.now(zone).atTime(LocalTime.parse(row[10])).atZone(zone).toEpochSecond();
                return String.format(Locale.ROOT, "{\"cod\":200,\"id\":%d,\"name\":\"%s\",\"coord\":{\"lat\":%s,\"lon\":%s},"
                                + "\"weather\":[{\"id\":%s,\"main\":\"%s\"}],\"sys\":{\"sunrise\":%d,\"sunset\":%d},"
                                + "\"main\":{\"temp\":%.2f}}",
                        i + 1, row[1], row[3], row[4], row[6], row[7], sunrise, sunset, temp);
            }
        }
        return "{\"cod\":\"404\",\"message\":\"city not found\"}";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
