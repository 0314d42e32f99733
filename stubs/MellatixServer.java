// Stand-in for the Mellatix monitoring server, JDK only: java stubs/MellatixServer.java PORT DIR
// POST /eum/node: prints command and data, appends them to DIR/received.log and answers success; to AGENT
//   with status ready it hands out the next test of DIR/tests.txt (test_id,test_type,url,class_name), else test_id -1.
// GET /eum/node: 200. POST /eum/export?harFilename=NAME: stores the body as DIR/exported/NAME.
// Any other GET: the file under DIR (pages to monitor, classes/NAME.class), 404 if none.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MellatixServer {

	static Path dir;
	static int iTestsHandedOut = 0;

	public static void main(String[] args) throws Throwable {
		dir = Paths.get(args[1]).toAbsolutePath().normalize();
		Files.createDirectories(dir.resolve("exported"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", MellatixServer::handle);
		server.start();
		System.out.println("Mellatix stand-in server on port " + args[0] + ", folder " + dir);
	}

	static void handle(HttpExchange ex) {
		try {
			String strPath = ex.getRequestURI().getPath();
			boolean isPost = ex.getRequestMethod().equals("POST");
			byte[] bBody = ex.getRequestBody().readAllBytes();
			String strAnswer = "{\"success\":true}";
			if (strPath.equals("/eum/node") && isPost) {
				Map<String, String> mapForm = parse(new String(bBody, StandardCharsets.UTF_8));
				String strLine = mapForm.get("command") + " " + mapForm.get("data");
				System.out.println(strLine);
				Files.writeString(dir.resolve("received.log"), strLine + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				if ("AGENT".equals(mapForm.get("command")) && String.valueOf(mapForm.get("data")).matches(".*\"status\"\\s*:\\s*\"ready\".*")) {
					strAnswer = nextTest();
				}
			} else if (strPath.equals("/eum/export") && isPost) {
				String strName = new File(parse(ex.getRequestURI().getRawQuery()).get("harFilename")).getName();
				Files.write(dir.resolve("exported").resolve(strName), bBody);
				System.out.println("EXPORTED " + strName + " (" + bBody.length + " bytes)");
			} else if (!strPath.equals("/eum/node")) {
				Path file = dir.resolve(strPath.substring(1)).normalize();
				if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
					reply(ex, 404, "text/plain", "Not found".getBytes());
					return;
				}
				reply(ex, 200, strPath.endsWith(".html") ? "text/html" : "application/octet-stream", Files.readAllBytes(file));
				return;
			}
			reply(ex, 200, "application/json", strAnswer.getBytes(StandardCharsets.UTF_8));
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				reply(ex, 500, "application/json", ("{\"success\":false,\"remarks\":\"" + t + "\"}").getBytes());
			} catch (Throwable t1) {
				t1.printStackTrace();
			}
		}
	}

	// The next line of tests.txt not handed out yet, re-read on each request so tests can be added while it runs.
	static String nextTest() throws Throwable {
		File fTests = dir.resolve("tests.txt").toFile();
		List<String> alLines = fTests.exists() ? Files.readAllLines(fTests.toPath()) : List.of();
		alLines.removeIf(strLine -> strLine.isBlank());
		if (iTestsHandedOut >= alLines.size()) {
			return "{\"success\":true,\"test_id\":\"-1\"}";
		}
		String[] strTest = alLines.get(iTestsHandedOut++).split(",", 4);
		return "{\"success\":true,\"test_id\":\"" + strTest[0].trim() + "\",\"test_type\":\"" + strTest[1].trim()
				+ "\",\"url\":\"" + strTest[2].trim() + "\",\"class_name\":\"" + strTest[3].trim() + "\"}";
	}

	static Map<String, String> parse(String strForm) {
		Map<String, String> mapForm = new HashMap<>();
		for (String strPair : String.valueOf(strForm).split("&")) {
			String[] strKeyValue = strPair.split("=", 2);
			if (strKeyValue.length == 2) {
				mapForm.put(URLDecoder.decode(strKeyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(strKeyValue[1], StandardCharsets.UTF_8));
			}
		}
		return mapForm;
	}

	static void reply(HttpExchange ex, int iStatus, String strType, byte[] bBody) throws Throwable {
		ex.getResponseHeaders().set("Content-Type", strType);
		ex.sendResponseHeaders(iStatus, bBody.length);
		ex.getResponseBody().write(bBody);
		ex.close();
	}
}
