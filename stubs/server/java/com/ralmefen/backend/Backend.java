/*
 * Stands in for the app's backend (which can't be had): a small server on loopback answering the
 * app's four paths over HTTP, and the same requests by mail (Mail), from the state it keeps (Store)
 * through the app's functions (Functions).
 *
 * Usage: Backend <httpPort> [<smtpPort> <imapPort> [<mail user> <mail password> <to address>]]
 * Port 0 picks a free port; a negative mail port runs no mail server. Mail defaults to SMTP 25 and
 * IMAP 143 with the app's default account (Service.Settings).
 */
package com.ralmefen.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class Backend {

    public static final String USER = "sender@mail.example";
    public static final String PASSWORD = "PASSWORD_PLACEHOLDER";
    public static final String TO = "inbox@mail.example";

    private static final Set<String> PATHS = Set.of("login", "register", "forgot_pwd", "sync_up");

    private final Functions functions = new Functions(new Store());
    private HttpServer http;
    private Mail mail;

    public static Backend start(int httpPort, int smtpPort, int imapPort) throws IOException {
        return start(httpPort, smtpPort, imapPort, USER, PASSWORD, TO);
    }

    public static Backend start(int httpPort, int smtpPort, int imapPort, String user, String password, String to)
            throws IOException {
        Backend backend = new Backend();
        backend.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        backend.http.createContext("/api/", backend::serve);
        backend.http.start();
        if (smtpPort >= 0 && imapPort >= 0) {
            backend.mail = new Mail(smtpPort, imapPort, user, password, to, body -> backend.answer(body, "mail", null));
            backend.functions.mailer = backend.mail::send;
        }
        return backend;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int smtpPort() {
        return mail.smtpPort();
    }

    public int imapPort() {
        return mail.imapPort();
    }

    public void stop() {
        http.stop(0);
        if (mail != null) {
            mail.stop();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String func = exchange.getRequestURI().getPath().replaceAll("^/api/|/$", "");
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] out;
        if (exchange.getRequestMethod().equals("POST") && PATHS.contains(func)) {
            out = answer(new String(body, StandardCharsets.ISO_8859_1), "http", func).getBytes(StandardCharsets.US_ASCII);
        } else {
            status = 404;
            out = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Decodes a request body, answers it and encodes the answer; pathFunc is null on the mail channel. */
    String answer(String body, String channel, String pathFunc) {
        JsonObject response;
        try {
            response = functions.handle(pathFunc, JsonParser.parseString(Codec.decode(body)).getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            response = Functions.envelope(pathFunc == null ? "" : pathFunc, 100, "Petición ilegible");
        }
        StringBuilder log = new StringBuilder("[" + channel + "] " + response.get("func").getAsString() + " "
                + response.get("error").getAsInt());
        if (response.has("data_array")) {
            for (JsonElement item : response.getAsJsonArray("data_array")) {
                JsonObject i = item.getAsJsonObject();
                if (i.has("func")) {
                    log.append(" ").append(i.get("func").getAsString()).append(":").append(i.get("error").getAsInt());
                }
            }
        }
        System.out.println(log);
        try {
            return Codec.encode(response.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 && args.length != 3 && args.length != 6) {
            System.err.println("usage: Backend <httpPort> [<smtpPort> <imapPort> [<user> <password> <to>]]");
            System.exit(2);
        }
        int smtp = args.length > 1 ? Integer.parseInt(args[1]) : 25;
        int imap = args.length > 1 ? Integer.parseInt(args[2]) : 143;
        Backend backend = args.length == 6
                ? start(Integer.parseInt(args[0]), smtp, imap, args[3], args[4], args[5])
                : start(Integer.parseInt(args[0]), smtp, imap);
        System.out.println("backend stand-in: http://127.0.0.1:" + backend.httpPort() + "/api/"
                + (backend.mail == null ? "" : ", smtp 127.0.0.1:" + backend.smtpPort() + ", imap 127.0.0.1:" + backend.imapPort()));
        Thread.currentThread().join();
    }
}
