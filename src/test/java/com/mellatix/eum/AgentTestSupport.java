/*
 * Shared setup for the controller tests. load() reads the agent's config, moves the HAR and class
 * folders into a new temp folder and sets all four check intervals to 200 ms. startServer() runs
 * stubs/MellatixServer.java as a child JVM on the port of URL_TO_SEND_NODE_DETAILS, serving that
 * same temp folder. Tests then read the received.log the server writes there through received,
 * waitForLine and waitUntil. load must come before startServer, which needs strServer and
 * fServerDir.
 */
package com.mellatix.eum;

import static org.junit.Assert.fail;

import com.mellatix.eum.common.Constants;
import com.mellatix.eum.manager.EumManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Loads the agent's settings with short timers and folders of the test's own, and runs stubs/MellatixServer.java.
 */
public class AgentTestSupport {

	/**
	 * Temp folder shared by agent and server: har, scripts, tests.txt, received.log and exported
	 * all live here.
	 */
	public static File fServerDir;
	/**
	 * Scheme, host and port only; the config URL needs an explicit port, since URL.getPort gives
	 * -1 without one.
	 */
	public static String strServer;
	static Process server;

	public static void load() throws Throwable {
		// Loaded first so the assignments below overwrite the file's values.
		Constants.loadConfigProperties();
		fServerDir = Files.createTempDirectory("eum").toFile();
		Constants.LOCAL_HAR_FILE_PATH = new File(fServerDir, "har").getPath();
		Constants.CLASS_FILE_FOLDER_PATH = new File(fServerDir, "scripts").getPath();
		Constants.LOCATION_SEND_EVERY = Constants.INTERNET_CHECK_EVERY = Constants.HAR_CHECK_EVERY = Constants.NODE_STATUS_CHECK_EVERY = 200L;
		System.setProperty("webdriver.gecko.driver", "stubs/geckodriver");
		URL url = new URL(Constants.URL_TO_SEND_NODE_DETAILS);
		strServer = "http://" + url.getHost() + ":" + url.getPort();
	}

	public static void startServer() throws Throwable {
		// Uses the running JDK's java launcher in source-file mode; inheritIO lets the server's
		// printed lines appear in the test output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MellatixServer.java",
				"" + new URL(strServer).getPort(), fServerDir.getPath()).inheritIO().start();
		waitUntil(() -> new EumManager().getInternetStatus());
		// Set directly because these tests never start InternetChecker.
		Constants.IS_NETWORK_ALIVE = true;
	}

	public static void stopServer() throws Throwable {
		// waitFor makes sure the process has ended before a later startServer binds the same port.
		server.destroy();
		server.waitFor();
	}

	/** The lines of the server's received.log that hold all the parts. */
	public static List<String> received(String... strParts) throws Exception {
		File fLog = new File(fServerDir, "received.log");
		// A missing log yields no lines; with no parts, allMatch on an empty stream is true, so
		// every line is returned.
		List<String> alLines = fLog.exists() ? Files.readAllLines(fLog.toPath()) : new ArrayList<String>();
		return alLines.stream().filter(strLine -> Arrays.stream(strParts).allMatch(strLine::contains)).collect(Collectors.toList());
	}

	public static String waitForLine(String... strParts) throws Throwable {
		waitUntil(() -> !received(strParts).isEmpty());
		return received(strParts).get(0);
	}

	public static void waitUntil(Callable<Boolean> condition) throws Throwable {
		// Polls every 100 ms for up to 60 s; an exception from the condition ends the wait at
		// once.
		for (long lEnd = System.currentTimeMillis() + 60000; System.currentTimeMillis() < lEnd; Thread.sleep(100)) {
			if (condition.call()) {
				return;
			}
		}
		fail("timed out");
	}
}
