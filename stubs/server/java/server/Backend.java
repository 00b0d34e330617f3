package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Working replacement of the app's backend (the real one cannot be had): an HTTP server on this
 * machine that answers /entranceservice.asmx/<Name> with {"state":..,"table":..}, stores uploads
 * from /UploadUserImage.ashx and serves them back, over an in-memory H2 database made from
 * schema.sql and seed.sql. The app reaches it through the JVM proxy settings
 * http.proxyHost/http.proxyPort, so any host name in the app's URLs ends here.
 */
public class Backend {
	/** Answers the app reads as failures: -1 no rows, others by the callers' rules. */
	public static class Failure extends RuntimeException {
		final int state;

		public Failure(int state, String message) {
			super(message);
			this.state = state;
		}
	}

	public interface Endpoint {
		Object answer(Request request) throws SQLException;
	}

	/** The posted form fields (and the uploaded file of a multipart post). */
	public static class Request {
		final Map<String, String> fields = new HashMap<>();
		String fileName;
		byte[] file;

		public String text(String name) {
			String value = fields.get(name);
			return value == null ? "" : value;
		}

		public int number(String name) {
			try {
				return (int) Double.parseDouble(text(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public double decimal(String name) {
			try {
				return Double.parseDouble(text(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	private static Backend running;

	final Connection db;
	private final HttpServer http;
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	private final File uploadDir;
	private final String uploadBase;

	private Backend(int port) throws Exception {
		Properties props = new Properties();
		db = new org.h2.Driver().connect("jdbc:h2:mem:carhelp;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE", props);
		try (Statement st = db.createStatement()) {
			st.execute("RUNSCRIPT FROM 'classpath:/schema.sql' CHARSET 'UTF-8'");
			st.execute("RUNSCRIPT FROM 'classpath:/seed.sql' CHARSET 'UTF-8'");
		}
		uploadDir = Files.createTempDirectory("carhelp-upload").toFile();
		uploadBase = System.getProperty("server.upload.base", "http://www.carhelp.example:10000/");
		Accounts.register(this);
		Cars.register(this);
		Questions.register(this);
		Services.register(this);
		Demands.register(this);
		Home.register(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts the server once for this JVM and points the JVM's HTTP proxy at it; returns its port. */
	public static synchronized int start() throws Exception {
		if (running == null) {
			running = new Backend(Integer.getInteger("server.port", 0));
		}
		int port = running.http.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	/** Rows of a query on the running server's database, for callers outside the server. */
	public static List<Map<String, Object>> query(String sql, Object... params) throws SQLException {
		return running.rows(sql, params);
	}

	void add(String name, Endpoint endpoint) {
		endpoints.put(name, endpoint);
	}

	// ---------------------------------------------------------------- database

	private PreparedStatement prepare(String sql, Object[] params, boolean keys) throws SQLException {
		PreparedStatement ps = keys ? db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : db.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	synchronized List<Map<String, Object>> rows(String sql, Object... params) throws SQLException {
		List<Map<String, Object>> list = new ArrayList<>();
		try (PreparedStatement ps = prepare(sql, params, false); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				list.add(row);
			}
		}
		return list;
	}

	/** The first row, or null. */
	Map<String, Object> row(String sql, Object... params) throws SQLException {
		List<Map<String, Object>> list = rows(sql, params);
		return list.isEmpty() ? null : list.get(0);
	}

	synchronized int update(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(sql, params, false)) {
			return ps.executeUpdate();
		}
	}

	/** Runs an INSERT and returns the generated id. */
	synchronized long insert(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(sql, params, true)) {
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/** The user whose userId and token were posted; otherwise the request fails. */
	Map<String, Object> user(Request request) throws SQLException {
		Map<String, Object> user = row("SELECT * FROM users WHERE id = ? AND token = ?",
				request.number("userId"), request.text("token"));
		if (user == null) {
			throw new Failure(0, "请先登录");
		}
		return user;
	}

	/** One page of a list (pageIndex from 1, pageSize); an empty page answers state -1. */
	static List<Map<String, Object>> page(List<Map<String, Object>> list, Request request) {
		int size = request.number("pageSize") > 0 ? request.number("pageSize") : list.size();
		int from = (Math.max(request.number("pageIndex"), 1) - 1) * size;
		if (from >= list.size()) {
			throw new Failure(-1, "没有数据");
		}
		return new ArrayList<>(list.subList(from, Math.min(from + size, list.size())));
	}

	static List<Map<String, Object>> nonEmpty(List<Map<String, Object>> list) {
		if (list.isEmpty()) {
			throw new Failure(-1, "没有数据");
		}
		return list;
	}

	// ---------------------------------------------------------------- http

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = readAll(exchange.getRequestBody());
			if (path.startsWith("/entranceservice.asmx/")) {
				Endpoint endpoint = endpoints.get(path.substring("/entranceservice.asmx/".length()));
				if (endpoint == null) {
					send(exchange, 404, "text/plain", "no such method".getBytes(StandardCharsets.UTF_8));
					return;
				}
				Request request = parse(exchange, body);
				String answer;
				try {
					answer = "{\"state\":1,\"table\":" + Json.write(endpoint.answer(request)) + "}";
				} catch (Failure f) {
					answer = "{\"state\":" + f.state + ",\"table\":" + Json.write(f.getMessage()) + "}";
				}
				send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/UploadUserImage.ashx")) {
				Request request = parse(exchange, body);
				String name = UUID.randomUUID() + "_" + new File(request.fileName).getName();
				Files.write(new File(uploadDir, name).toPath(), request.file);
				Map<String, Object> table = new LinkedHashMap<>();
				table.put("url", uploadBase + "upload/" + name);
				String answer = "{\"state\":1,\"table\":" + Json.write(table) + "}";
				send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(uploadDir, new File(path).getName());
				if (path.startsWith("/upload/") && file.isFile()) {
					send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static Request parse(HttpExchange exchange, byte[] body) throws IOException {
		Request request = new Request();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			parseMultipart(request, body, type.substring(type.indexOf("boundary=") + 9));
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					request.fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return request;
	}

	private static void parseMultipart(Request request, byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				request.fileName = fileName;
				request.file = content;
			} else if (name != null) {
				request.fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static String attribute(String headers, String key) {
		int at = headers.indexOf("; " + key + "=\"");
		if (at < 0) {
			return null;
		}
		int from = at + key.length() + 4;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
