/*
 * Stand-in for the EMM server, on 127.0.0.1. It answers a widget's start report from its table of
 * registered apps (app id = status|info|widgetStatus|appParam|widgetPlugins|widgetWnds; an
 * unknown app id gets status "error"), and keeps and prints each analytics message line.
 */
package org.sytavik.wbpalmstar.emmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMServer {

    private static final String[] FIELDS = {"status", "info", "widgetStatus", "appParam", "widgetPlugins", "widgetWnds"};

    public final List<String> startReports = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> analyticsLines = Collections.synchronizedList(new ArrayList<String>());

    private final Properties apps = new Properties();
    private final HttpServer server;

    public EMMServer(int port, File appTable) throws IOException {
        InputStream in = new FileInputStream(appTable);
        try {
            apps.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/widgetStartup/postData/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String msg = read(exchange);
                startReports.add(msg);
                System.out.println("EMM server: start report " + msg);
                reply(exchange, startReply(msg));
            }
        });
        server.createContext("/analytics/postData/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                for (String line : read(exchange).split("\n")) {
                    if (!line.isEmpty()) {
                        analyticsLines.add(line);
                        System.out.println("EMM server: analytics " + line);
                    }
                }
                reply(exchange, "ok");
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The message's second field is the app id.
     */
    private String startReply(String msg) {
        String[] fields = msg.split(";");
        String row = fields.length > 1 ? apps.getProperty(fields[1]) : null;
        String[] values = row == null ? new String[]{"error"} : row.split("\\|", -1);
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < FIELDS.length; i++) {
                json.put(FIELDS[i], i < values.length ? values[i] : "");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
