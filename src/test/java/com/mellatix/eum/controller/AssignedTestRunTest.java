/*
 * Runs AgentRunStatus against the test server with three queued tests: URL test 5, TRANSACTION 7
 * whose class Missing has no file under classes/ and so cannot be downloaded, and TRANSACTION 8
 * running TwoPageScript. setUp waits until all three have run. The tests then inspect the HAR
 * folders the driver wrote and the lines in received.log.
 */
package com.mellatix.eum.controller;

import static com.mellatix.eum.AgentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mellatix.eum.common.Constants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AgentRunStatus runs the URL and TRANSACTION tests that the stand-in server assigns, in the stand-in browser.
 */
public class AssignedTestRunTest {

	@BeforeClass
	public static void setUp() throws Throwable {
		load();
		// Served through the server's file route; its title Shop is what the URL test's HAR must
		// carry.
		Files.writeString(new File(fServerDir, "page.html").toPath(), "<html><head><title>Shop</title></head><body>Shop</body></html>");
		new File(fServerDir, "classes").mkdirs();
		// Copies the compiled script from the test classpath to where the server serves
		// classes/TwoPageScript.class.
		Files.copy(AssignedTestRunTest.class.getResourceAsStream("/TwoPageScript.class"), new File(fServerDir, "classes/TwoPageScript.class").toPath());
		// Each line is test_id,test_type,url,class_name; the server hands out one per ready
		// request, in file order. A URL test's class name goes unused.
		Files.writeString(new File(fServerDir, "tests.txt").toPath(), "5,URL," + strServer + "/page.html,NA\n"
				+ "7,TRANSACTION," + strServer + "/page.html,Missing\n" + "8,TRANSACTION," + strServer + "/page.html,TwoPageScript\n");
		// Started before AgentRunStatus so that its first request gets an answer.
		startServer();
		new AgentRunStatus().start();
		// the fourth request for work comes once the three tests have run
		waitUntil(() -> received("AGENT ", "\"status\":\"ready\"").size() >= 4);
	}

	@AfterClass
	public static void tearDown() throws Throwable {
		stopServer();
	}

	@Test
	public void urlTestWritesHarOfItsPage() throws Throwable {
		// A URL test writes straight into folder 5, with no _T subfolder, and one driver.get gives
		// exactly one HAR.
		File[] fHars = new File(Constants.LOCAL_HAR_FILE_PATH, "5").listFiles();
		assertEquals(1, fHars.length);
		JSONObject joLog = JSONObject.fromObject(Files.readString(fHars[0].toPath())).getJSONObject("log");
		assertEquals("Shop", joLog.getJSONArray("pages").getJSONObject(0).getString("title"));
		assertEquals(strServer + "/page.html", joLog.getJSONArray("entries").getJSONObject(0).getJSONObject("request").getString("url"));
	}

	@Test
	public void transactionTestRunsDownloadedClassAfterFailedOne() throws Throwable {
		// The error report of test 7 names Missing.class. Test 8 still ran afterwards:
		// TwoPageScript loads two pages, so 8_T holds two HARs.
		waitForLine("AGENT ", "\"status\":\"error\"", "Missing.class");
		assertEquals(2, new File(Constants.LOCAL_HAR_FILE_PATH, "8/8_T").listFiles().length);
		assertTrue(new File(Constants.CLASS_FILE_FOLDER_PATH, "TwoPageScript.class").exists());
	}

	@Test
	public void failedTestWaitsBeforeAskingAgain() throws Throwable {
		// The server re-reads tests.txt on each request, so test 9 is picked up while it runs.
		Files.writeString(new File(fServerDir, "tests.txt").toPath(), "9,TRANSACTION," + strServer + "/page.html,Gone\n", StandardOpenOption.APPEND);
		// With a 60 s interval, no further ready request should arrive within the 1 s sleep once
		// Gone fails, so the error stays the last logged line.
		Constants.NODE_STATUS_CHECK_EVERY = 60000L;
		waitForLine("AGENT ", "\"status\":\"error\"", "Gone.class");
		Thread.sleep(1000);
		List<String> alLines = received();
		assertTrue(alLines.get(alLines.size() - 1).contains("Gone.class"));
	}
}
