/*
 * Drives HarChecker against the test server by writing HAR files into LOCAL_HAR_FILE_PATH. Each
 * test watches three results: the HAR line in received.log that carries the summary, the copy
 * under exported/, and the removal of the local file. URL HARs sit at TESTID/NAME.har and
 * TRANSACTION HARs at TESTID/TESTID_T/NAME.har, the same folders harFileGenerator uses. Each test
 * is expected to be exported as rum_TESTID_NAME. One checker started in setUp serves every test,
 * and each test uses its own test id folder.
 */
package com.mellatix.eum.controller;

import static com.mellatix.eum.AgentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mellatix.eum.common.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HarChecker sends the summaries of the HAR files it finds, exports the files and deletes them.
 */
public class HarCheckerTest {

	@BeforeClass
	public static void setUp() throws Throwable {
		load();
		startServer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// autoflush makes each println visible in out at once, so the wait below can see the first
		// pass's message.
		System.setOut(new PrintStream(out, true));
		new HarChecker().start();
		// no test folder yet
		waitUntil(() -> out.toString().contains("Not Found Test Ids"));
		System.setOut(stdout);
	}

	@AfterClass
	public static void tearDown() throws Throwable {
		stopServer();
	}

	static String page(String strId, String strTitle, int iOnLoad) {
		// onContentLoad is half of onLoad by integer division, e.g. 300 gives 150.
		return "{\"id\":\"" + strId + "\",\"title\":\"" + strTitle + "\",\"startedDateTime\":\"2026-12-12T10:00:00.000Z\","
				+ "\"pageTimings\":{\"onContentLoad\":" + iOnLoad / 2 + ",\"onLoad\":" + iOnLoad + "}}";
	}

	static String entry(String strPageRef, int iBodySize) {
		// A negative bodySize stands for an unknown size.
		return "{\"pageref\":\"" + strPageRef + "\",\"response\":{\"status\":200,\"bodySize\":" + iBodySize + "}}";
	}

	/** Writes the HAR file beside and moves it in, so that HarChecker never sees half of it. */
	static File writeHar(String strPath, String strPages, String strEntries) throws Throwable {
		File fHar = new File(Constants.LOCAL_HAR_FILE_PATH, strPath);
		// The temporary file lies in fServerDir, outside the har folder but on the same file
		// system, so the move below is a rename.
		File fTmp = new File(fServerDir, fHar.getName());
		Files.writeString(fTmp.toPath(), "{\"log\":{\"version\":\"1.2\",\"pages\":[" + strPages + "],\"entries\":[" + strEntries + "]}}");
		// Creates the test id folder, and the _T folder for transaction paths.
		fHar.getParentFile().mkdirs();
		Files.move(fTmp.toPath(), fHar.toPath());
		return fHar;
	}

	static void assertSummary(JSONObject joSummary, String strTitle, int iOnLoad, int iEntries, int iBodySize) {
		assertEquals(strTitle, joSummary.getString("title"));
		assertEquals("2026-12-12T10:00:00.000Z", joSummary.getString("startedDateTime"));
		assertEquals(iOnLoad / 2, joSummary.getInt("onContentLoad"));
		assertEquals(iOnLoad, joSummary.getInt("onLoad"));
		assertEquals(iEntries, joSummary.getInt("entries"));
		assertEquals(iBodySize, joSummary.getInt("bodySize"));
	}

	static void assertExportedAndDeleted(File fHar, String strTargetName, String strContent) throws Throwable {
		// The exported copy is checked only once the local file is gone, so the test expects
		// export to finish before deletion.
		waitUntil(() -> !fHar.exists());
		assertEquals(strContent, Files.readString(new File(fServerDir, "exported/" + strTargetName).toPath()));
	}

	@Test
	public void urlHarIsSummarisedExportedAndDeleted() throws Throwable {
		// Three entries of page_1 sized 100, -1 and 50: all three are counted, but the negative
		// size is skipped, giving entries 3 and bodySize 150.
		File fHar = writeHar("12/a.har", page("page_1", "Home", 300), entry("page_1", 100) + "," + entry("page_1", -1) + "," + entry("page_1", 50));
		String strContent = Files.readString(fHar.toPath());
		// substring(4) drops the "HAR " command prefix of the logged line, leaving the JSON data.
		JSONObject joSummary = JSONObject.fromObject(waitForLine("HAR ", "\"harFilename\":\"rum_12_a.har\"").substring(4));
		assertEquals("URL", joSummary.getString("test_type"));
		assertEquals(12, joSummary.getLong("test_id"));
		assertEquals(Constants.MACHNE_MAC_ADDRESS, joSummary.getString("mac"));
		assertSummary(joSummary, "Home", 300, 3, 150);
		assertExportedAndDeleted(fHar, "rum_12_a.har", strContent);
	}

	@Test
	public void transactionHarGivesOneSummaryPerPage() throws Throwable {
		// Entries map to pages by pageref: page_1 gets 10, and page_2 gets 20 and 30. That gives
		// summaries (1 entry, 10) and (2 entries, 50), in the order of pages.
		File fHar = writeHar("13/13_T/b.har", page("page_1", "Login", 200) + "," + page("page_2", "Cart", 400),
				entry("page_1", 10) + "," + entry("page_2", 20) + "," + entry("page_2", 30));
		String strContent = Files.readString(fHar.toPath());
		JSONObject joSummary = JSONObject.fromObject(waitForLine("HAR ", "\"harFilename\":\"rum_13_b.har\"").substring(4));
		assertEquals("TRANSACTION", joSummary.getString("test_type"));
		JSONArray jaSummaries = joSummary.getJSONArray("harsummary");
		assertEquals(2, jaSummaries.size());
		assertSummary(jaSummaries.getJSONObject(0), "Login", 200, 1, 10);
		assertSummary(jaSummaries.getJSONObject(1), "Cart", 400, 2, 50);
		assertExportedAndDeleted(fHar, "rum_13_b.har", strContent);
	}

	@Test
	public void harStaysUntilServerTakesIt() throws Throwable {
		// With the server down, export cannot succeed. After five check intervals, 1 s at 200 ms,
		// the file must still be there. The restarted server must then receive it.
		stopServer();
		File fHar = writeHar("14/c.har", page("page_1", "Down", 100), entry("page_1", 5));
		String strContent = Files.readString(fHar.toPath());
		Thread.sleep(5 * Constants.HAR_CHECK_EVERY);
		assertTrue(fHar.exists());
		startServer();
		assertExportedAndDeleted(fHar, "rum_14_c.har", strContent);
	}

	@Test
	public void nonNumericTestFolderStillWaitsBetweenPasses() throws Throwable {
		// Folder x is not a number; a fresh checker must still reach a timed wait between passes.
		File fHar = writeHar("x/d.har", page("page_1", "Odd", 100), entry("page_1", 5));
		try {
			HarChecker checker = new HarChecker();
			checker.start();
			waitUntil(() -> checker.getState() == Thread.State.TIMED_WAITING);
		} finally {
			// Removes the file and folder so the shared checker and later tests don't see them.
			fHar.delete();
			fHar.getParentFile().delete();
		}
	}
}
