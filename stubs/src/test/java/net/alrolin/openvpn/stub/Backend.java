/*
 * Stand-in for the app's server (app_api/api.php and app_api/check_code.php), which can't be had here:
 * a small HTTP server on 127.0.0.1 and a free port, with only what the app calls. It keeps its users,
 * captcha codes and latest release in memory, and serves a plain ad image.
 */
package net.alrolin.openvpn.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class Backend {
	final HttpServer server;
	final Random random = new Random();
	final Map<String, String> codes = new ConcurrentHashMap<>();
	final Map<String, String[]> users = new ConcurrentHashMap<>();
	volatile String release = "{\"status\":\"error\"}";

	public Backend() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app_api/check_code.php", this::checkCode);
		server.createContext("/app_api/api.php", this::api);
		server.createContext("/ad.png", exchange -> send(exchange, "image/png", png("", new Color(0xFF8F00))));
		server.start();
	}

	/** The docking address (base.web) that points the app at this server. */
	public String web() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The captcha code kept for a rand, as a person reads it off the picture. */
	public String code(String rand) {
		return codes.get(rand);
	}

	/** Sets the latest release that app_check answers with. */
	public void release(int versionCode, String url, String content) {
		release = "{\"status\":\"success\",\"versionCode\":\"" + versionCode + "\",\"url\":\"" + url
				+ "\",\"content\":\"" + content + "\"}";
	}

	public void stop() {
		server.stop(0);
	}

	void checkCode(HttpExchange exchange) throws IOException {
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(form(exchange.getRequestURI().getRawQuery()).getOrDefault("rand", ""), code);
		send(exchange, "image/png", png(code, Color.WHITE));
	}

	void api(HttpExchange exchange) throws IOException {
		Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
		Map<String, String> p = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String user = p.getOrDefault("username", "");
		String pass = p.getOrDefault("pass", "");
		String answer;
		switch (q.getOrDefault("act", "")) {
		case "app_reg":
			String code = codes.remove(p.getOrDefault("rand", ""));
			if (code == null || !code.equals(p.get("code"))) {
				answer = "验证码错误";
			} else if (user.isEmpty() || pass.isEmpty()) {
				answer = "用户名和密码不能为空";
			} else if (users.putIfAbsent(user, new String[] {pass, String.valueOf(users.size() + 1), LocalDate.now().toString()}) != null) {
				answer = "用户名已存在";
			} else {
				answer = "success";
			}
			break;
		case "login_check":
			String[] account = users.get(user);
			boolean ok = account != null && account[0].equals(pass);
			// status, username, password, user number, registration date, balance, ad on, ad image
			answer = String.join("\n", ok ? "success_need_login" : "error_need_login", user, pass,
					ok ? account[1] : "-", ok ? account[2] : "-", ok ? "0" : "-", "yes", web() + "ad.png");
			break;
		case "app_check":
			answer = release;
			break;
		default:
			answer = "未知操作";
		}
		send(exchange, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<>();
		if (text == null) {
			return map;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	static byte[] png(String text, Color background) throws IOException {
		BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, 120, 48);
		g.setColor(Color.BLACK);
		g.setFont(g.getFont().deriveFont(28f));
		g.drawString(text, 18, 36);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
