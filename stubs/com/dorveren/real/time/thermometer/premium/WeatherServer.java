/*
 * Differs from the real service: every request gets temperature, humidity and pressure whatever
 * current asks for. Values and coordinates are copied from the CSV row of the nearest place, not
 * from a forecast grid. No units, time or other fields are returned.
 */
package com.dorveren.real.time.thermometer.premium;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the weather web service that WeatherTask calls (the Open-Meteo forecast endpoint),
 * which cannot be reached here: a small server on 127.0.0.1, any free port. It answers
 * /v1/forecast?latitude=..&amp;longitude=..&amp;current=.. with the service's JSON shape, from the
 * nearest place of a CSV it is given (header, then name,latitude,longitude,temperature,humidity,
 * pressure), and refuses missing or bad coordinates with 400.
 */
public class WeatherServer {

    private final List<String[]> places = new ArrayList<>();
    private final HttpServer server;

    public WeatherServer(String csv) throws IOException {
        String[] lines = csv.split("\n");
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].isBlank()) {
                places.add(lines[i].trim().split(","));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/forecast", exchange -> {
            int code = 200;
            String body;
            try {
                String[] place = nearest(query(exchange.getRequestURI().getRawQuery()));
                body = String.format(Locale.US, "{\"latitude\":%s,\"longitude\":%s,\"current\":{\"temperature_2m\":%s,"
                        + "\"relative_humidity_2m\":%s,\"surface_pressure\":%s}}", place[1], place[2], place[3], place[4], place[5]);
            } catch (RuntimeException e) {
                // Also reached when the place list is empty, because nearest then returns null and
                // place[1] throws.
                code = 400;
                body = "{\"error\":true,\"reason\":\"bad coordinates\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/forecast";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return query;
    }

    private String[] nearest(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("latitude"));
        double lng = Double.parseDouble(query.get("longitude"));
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
            throw new IllegalArgumentException("coordinates out of range");
        }
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double dLat = Double.parseDouble(place[1]) - lat;
            double dLng = (Double.parseDouble(place[2]) - lng) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                best = place;
                bestDistance = distance;
            }
        }
        return best;
    }
}
