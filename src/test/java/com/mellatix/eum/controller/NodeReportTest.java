package com.mellatix.eum.controller;

import static com.mellatix.eum.AgentTestSupport.*;
import static org.junit.Assert.assertFalse;

import com.mellatix.eum.EumAgent;
import com.mellatix.eum.common.Constants;
import com.mellatix.eum.manager.EumManager;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Status, location, reconnect and asking for work, against the stand-in server.
 */
public class NodeReportTest {

	static String strMac;
	static String strNodeUserId;

	@BeforeClass
	public static void setUp() throws Throwable {
		// as on AIX, whose os.name starts with "aix": the Mac must be read there as well
		System.setProperty("os.name", "AIX");
		load();
		startServer();
		// These are the fragments as they appear in the server's received.log JSON.
		strMac = "\"Mac\":\"" + Constants.MACHNE_MAC_ADDRESS + "\"";
		strNodeUserId = "\"NodeUserId\":\"" + Constants.NODE_USER_ID + "\"";
	}

	@AfterClass
	public static void tearDown() throws Throwable {
		stopServer();
	}

	static String[] location() {
		String[] strLocation = Constants.AGENT_LOCATION.split(",");
		return new String[] { "\"Country\":\"" + strLocation[0] + "\"", "\"State\":\"" + strLocation[1] + "\"",
				"\"City\":\"" + strLocation[2] + "\"", "\"Lat\":\"" + strLocation[3] + "\"", "\"Lon\":\"" + strLocation[4] + "\"" };
	}

	@Test(expected = FileNotFoundException.class)
	public void startStopsWithoutConfig() throws Throwable {
		// The temp folder holds no config, so loading must throw FileNotFoundException. The base
		// directory is restored in finally for the other tests.
		String strBaseDir = System.getProperty("user.dir");
		System.setProperty("user.dir", fServerDir.getPath());
		try {
			EumAgent.main(new String[0]);
		} finally {
			System.setProperty("user.dir", strBaseDir);
		}
	}

	@Test
	public void statusIsSent() throws Throwable {
		new InternetChecker().start();
		waitForLine("STATUS ", strMac, strNodeUserId, "\"status\":\"active\"");
	}

	@Test
	public void locationIsSentFromAgentLocation() throws Throwable {
		new LocationChecker().start();
		String[] strLocation = location();
		waitForLine("LOCATION ", strLocation[0], strLocation[1], strLocation[2], strLocation[3], strLocation[4], strMac, strNodeUserId);
	}

	@Test
	public void locationIsSentAgainAfterReconnect() throws Throwable {
		// Stopping the server makes InternetChecker mark the network down. Once it is back, the
		// location is sent again with remarks.
		stopServer();
		new InternetChecker().start();
		waitUntil(() -> !Constants.IS_NETWORK_ALIVE);
		startServer();
		waitForLine("LOCATION ", "\"remarks\":\"Network re-connected\"", location()[0], strMac, strNodeUserId);
	}

	@Test
	public void askingForWorkWithNothingAssignedAsksAgain() throws Throwable {
		new AgentRunStatus().start();
		String[] strLocation = location();
		// Two ready requests show the agent asks again when nothing is assigned. With no test run,
		// no HAR folder is made.
		waitUntil(() -> received("AGENT ", "\"status\":\"ready\"", strLocation[0], strLocation[1], strLocation[2], strMac).size() >= 2);
		assertFalse(new File(Constants.LOCAL_HAR_FILE_PATH).exists());
	}

	@Test
	public void emptyAgentLocationStillAsksForWork() throws Throwable {
		String strAgentLocation = Constants.AGENT_LOCATION;
		// An empty location makes pingCmd fail, yet the agent must still ask for work, in a
		// request without Country.
		Constants.AGENT_LOCATION = "";
		try {
			assertFalse(new EumManager().pingCmd().getBoolean("success"));
			new AgentRunStatus().start();
			waitUntil(() -> received("AGENT ", "\"status\":\"ready\"", strMac).stream().anyMatch(strLine -> !strLine.contains("Country")));
		} finally {
			// The location is restored so later tests see all five values.
			Constants.AGENT_LOCATION = strAgentLocation;
		}
	}
}
