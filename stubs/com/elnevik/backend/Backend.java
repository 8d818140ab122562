/*
 * Stand-in for the app's backend, which can't be had: a small working replacement on loopback.
 * POST /register keeps the device (regId with the values sent), POST /unregister drops it, and
 * any other path serves the story file of that name from the given folder.
 * Start: java -cp target/classes com.elnevik.backend.Backend <port> <folder>
 */
package com.elnevik.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {

	/** The registered devices: regId to the form values sent with it. */
	public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();
	private final HttpServer server;

	public Backend(int port, final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/register", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = readForm(exchange);
				devices.put(form.get("regId"), form);
				System.out.println("backend: registered " + form);
				reply(exchange, 200, new byte[0]);
			}
		});
		server.createContext("/unregister", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String regId = readForm(exchange).get("regId");
				System.out.println("backend: unregistered " + regId + (devices.remove(regId) == null ? " (unknown)" : ""));
				reply(exchange, 200, new byte[0]);
			}
		});
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, exchange.getRequestURI().getPath());
				boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
				if (inside && file.isFile()) {
					reply(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					reply(exchange, 404, new byte[0]);
				}
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new TreeMap<String, String>();
		for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new Backend(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("backend: listening on 127.0.0.1:" + args[0] + ", serving " + args[1]);
	}
}
