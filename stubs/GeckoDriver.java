// Stand-in for geckodriver driving Firefox with the Firebug and NetExport extensions, JDK only; Selenium starts it
// through stubs/geckodriver as --port=N. It fetches each page for real (no rendering, no scripts) and, when the
// NetExport pref alwaysEnableAutoExport is on, writes one HAR 1.2 file per page load into its defaultLogDir.
// It exits when its parent process ends.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeckoDriver {

	static String strSessionId;
	static Path harDir;
	static String strTitle = "";
	static int iPage = 0;

	public static void main(String[] args) throws Throwable {
		int iPort = 4444;
		for (String strArg : args) {
			if (strArg.startsWith("--port=")) {
				iPort = Integer.parseInt(strArg.substring(7));
			}
		}
		ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		server.createContext("/", GeckoDriver::handle);
		server.start();
	}

	static void handle(HttpExchange ex) {
		try {
			String strMethod = ex.getRequestMethod();
			String strPath = ex.getRequestURI().getPath();
			String strBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String strValue = "null";
			if (strMethod.equals("POST") && strPath.equals("/session")) {
				strSessionId = UUID.randomUUID().toString();
				String strLogDir = jsonString(strBody, "extensions.firebug.netexport.defaultLogDir");
				boolean isAutoExport = strBody.matches("(?s).*\"extensions\\.firebug\\.netexport\\.alwaysEnableAutoExport\"\\s*:\\s*true.*");
				harDir = isAutoExport && strLogDir != null ? Paths.get(strLogDir) : null;
				strValue = "{\"sessionId\":\"" + strSessionId + "\",\"capabilities\":{\"browserName\":\"firefox\"}}";
			} else if (strSessionId == null || !strPath.startsWith("/session/" + strSessionId)) {
				reply(ex, 404, "{\"value\":{\"error\":\"invalid session id\",\"message\":\"" + escape(strPath) + "\",\"stacktrace\":\"\"}}");
				return;
			} else if (strMethod.equals("POST") && strPath.endsWith("/moz/addon/install")) {
				strValue = "\"addon-" + UUID.randomUUID() + "\"";
			} else if (strMethod.equals("POST") && strPath.endsWith("/url")) {
				load(jsonString(strBody, "url"));
			} else if (strMethod.equals("GET") && strPath.endsWith("/title")) {
				strValue = "\"" + escape(strTitle) + "\"";
			} else if (strMethod.equals("DELETE")) {
				strSessionId = null;
			} else {
				reply(ex, 404, "{\"value\":{\"error\":\"unknown command\",\"message\":\"" + escape(strMethod + " " + strPath) + "\",\"stacktrace\":\"\"}}");
				return;
			}
			reply(ex, 200, "{\"value\":" + strValue + "}");
		} catch (Throwable t) {
			try {
				reply(ex, 500, "{\"value\":{\"error\":\"unknown error\",\"message\":\"" + escape(String.valueOf(t)) + "\",\"stacktrace\":\"\"}}");
			} catch (Throwable t1) {
				t1.printStackTrace();
			}
		}
	}

	// Fetches the page as the browser would load it and, with auto export on, writes its HAR file.
	static void load(String strUrl) throws Throwable {
		Instant start = Instant.now();
		long lStart = System.nanoTime();
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		int iStatus = conn.getResponseCode();
		byte[] bBody;
		try (InputStream is = iStatus >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
			bBody = is == null ? new byte[0] : is.readAllBytes();
		}
		long lTime = (System.nanoTime() - lStart) / 1000000;
		Matcher matcher = Pattern.compile("(?is)<title>(.*?)</title>").matcher(new String(bBody, StandardCharsets.UTF_8));
		strTitle = matcher.find() ? matcher.group(1).trim() : strUrl;
		if (harDir == null) {
			return;
		}
		String strPageId = "page_" + (++iPage);
		String strMime = conn.getContentType() == null ? "" : conn.getContentType();
		String strHar = "{\"log\":{\"version\":\"1.2\",\"creator\":{\"name\":\"NetExport\",\"version\":\"stand-in\"},"
				+ "\"pages\":[{\"startedDateTime\":\"" + start + "\",\"id\":\"" + strPageId + "\",\"title\":\"" + escape(strTitle)
				+ "\",\"pageTimings\":{\"onContentLoad\":" + lTime + ",\"onLoad\":" + lTime + "}}],"
				+ "\"entries\":[{\"pageref\":\"" + strPageId + "\",\"startedDateTime\":\"" + start + "\",\"time\":" + lTime
				+ ",\"request\":{\"method\":\"GET\",\"url\":\"" + escape(strUrl) + "\",\"httpVersion\":\"HTTP/1.1\",\"cookies\":[],\"headers\":[],\"queryString\":[],\"headersSize\":-1,\"bodySize\":-1},"
				+ "\"response\":{\"status\":" + iStatus + ",\"statusText\":\"" + escape(String.valueOf(conn.getResponseMessage()))
				+ "\",\"httpVersion\":\"HTTP/1.1\",\"cookies\":[],\"headers\":[],\"content\":{\"size\":" + bBody.length + ",\"mimeType\":\"" + escape(strMime)
				+ "\"},\"redirectURL\":\"\",\"headersSize\":-1,\"bodySize\":" + bBody.length + "},"
				+ "\"cache\":{},\"timings\":{\"send\":0,\"wait\":" + lTime + ",\"receive\":0}}]}}";
		Files.createDirectories(harDir);
		Files.writeString(harDir.resolve(new URL(strUrl).getHost() + "+" + System.currentTimeMillis() + "+" + strPageId + ".har"), strHar);
	}

	// The string value of a key in Selenium's JSON, unescaped (it writes "/" as \u002f).
	static String jsonString(String strJson, String strKey) {
		Matcher matcher = Pattern.compile("\"" + Pattern.quote(strKey) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(strJson);
		if (!matcher.find()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String strRaw = matcher.group(1);
		for (int i = 0; i < strRaw.length(); i++) {
			char c = strRaw.charAt(i);
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			c = strRaw.charAt(++i);
			if (c == 'u') {
				sb.append((char) Integer.parseInt(strRaw.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
			}
		}
		return sb.toString();
	}

	static String escape(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return sb.toString();
	}

	static void reply(HttpExchange ex, int iStatus, String strJson) throws Throwable {
		byte[] bBody = strJson.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(iStatus, bBody.length);
		ex.getResponseBody().write(bBody);
		ex.close();
	}
}
