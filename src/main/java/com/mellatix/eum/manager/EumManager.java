package com.mellatix.eum.manager;

import com.mellatix.eum.bean.LocationBean;
import com.mellatix.eum.common.Constants;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;

/**
 * Talks to the Mellatix server, gives the node location, runs the assigned tests in Firefox
 * (Firebug and NetExport write their HAR files) and summarises those HAR files.
 */
public class EumManager {

	/**
	 * Method to check whether the Mellatix server answers.
	 * @return true when the server at URL_TO_SEND_NODE_DETAILS answers an HTTP request
	 */
	public boolean getInternetStatus() {
		try {
			HttpURLConnection conn = openConnection(Constants.URL_TO_SEND_NODE_DETAILS);
			// This call forces the request. Any HTTP status, even an error, counts as reachable;
			// only a failure to connect or read gives false.
			conn.getResponseCode();
			conn.disconnect();
			return true;
		} catch (Throwable t) {
			System.out.println("Exception in getInternetStatus() of EumManager: " + t.getMessage());
			return false;
		}
	}

	/**
	 * Method to send a command and its data to the Mellatix server.
	 * @return the server's answer; success false and remarks when it could not be had
	 */
	public JSONObject sendToServer(String strCommand, String strData) {
		String strBody = "command=" + URLEncoder.encode(strCommand, StandardCharsets.UTF_8)
				+ "&data=" + URLEncoder.encode(strData, StandardCharsets.UTF_8);
		// Every command goes to the same URL, and the command name travels in the form body. Both
		// values are URL-encoded, so "&" or "=" in the data cannot split the fields.
		return postToServer(Constants.URL_TO_SEND_NODE_DETAILS, "application/x-www-form-urlencoded", strBody.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Method to POST bytes to the server and read its JSON answer.
	 */
	static JSONObject postToServer(String strUrl, String strContentType, byte[] bBody) {
		// The caller always gets a JSON object, never null: the server's answer, or success false
		// with remarks.
		JSONObject joResponse = null;
		try {
			HttpURLConnection conn = openConnection(strUrl);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", strContentType);
			// setDoOutput(true) makes HttpURLConnection send a POST once the body is written.
			conn.getOutputStream().write(bBody);
			try (InputStream is = conn.getInputStream()) {
				// getInputStream throws for statuses of 400 and above, so those answers end in the
				// success false object.
				joResponse = JSONObject.fromObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Throwable t) {
			System.out.println("Exception in postToServer() of EumManager: " + t.getMessage());
			joResponse = new JSONObject();
			joResponse.put("success", false);
			// Concatenating with "" turns a null exception message into the text "null", so
			// remarks is always a string.
			joResponse.put("remarks", "" + t.getMessage());
		}
		return joResponse;
	}

	static HttpURLConnection openConnection(String strUrl) throws Throwable {
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		// A silent server holds the calling thread for at most 10 s to connect plus 30 s to read
		// per request.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		return conn;
	}

	/**
	 * Method to ask the server for the test assigned to this node.
	 * @return success, test_id ("-1": nothing assigned), test_type, url and class_name
	 */
	public JSONObject getEumTestDetails(JSONObject joNodeRunStatus) {
		return sendToServer("AGENT", joNodeRunStatus.toString());
	}

	/**
	 * Method to read the node location (Country,State,City,Lat,Lon) from AGENT_LOCATION into LocationBean.
	 * @throws Throwable when AGENT_LOCATION does not hold the five values
	 */
	public JSONObject getNodeLocation() throws Throwable {
		// An empty AGENT_LOCATION splits to one element and throws. Values after the fifth are
		// ignored, so "A,B,C,1.5,2.5,x" is accepted.
		String[] strLocation = Constants.AGENT_LOCATION.split(",");
		if (strLocation.length < 5) {
			throw new Exception("AGENT_LOCATION is not Country,State,City,Lat,Lon: " + Constants.AGENT_LOCATION);
		}
		LocationBean lb = new LocationBean();
		lb.setCountry(strLocation[0].trim());
		lb.setState(strLocation[1].trim());
		lb.setCity(strLocation[2].trim());
		lb.setLat(strLocation[3].trim());
		lb.setLon(strLocation[4].trim());
		lb.setMac(Constants.MACHNE_MAC_ADDRESS);

		JSONObject joLocation = new JSONObject();
		joLocation.put("Country", lb.getCountry());
		joLocation.put("State", lb.getState());
		joLocation.put("City", lb.getCity());
		joLocation.put("Lat", lb.getLat());
		joLocation.put("Lon", lb.getLon());
		return joLocation;
	}

	/**
	 * Method to get the node location with success true, or success false and remarks.
	 */
	public JSONObject pingCmd() {
		JSONObject joLocation = null;
		try {
			joLocation = getNodeLocation();
			// success is added to the location object itself, so the caller gets one flat object.
			joLocation.put("success", true);
		} catch (Throwable t) {
			System.out.println("Exception in pingCmd() of EumManager: " + t.getMessage());
			joLocation = new JSONObject();
			joLocation.put("success", false);
			joLocation.put("remarks", "" + t.getMessage());
		}
		return joLocation;
	}

	/**
	 * Method to run an assigned test.
	 */
	public void doAction(String strTestType, String strUrl, String strClassName, String strTestId) throws Throwable {
		harFileGenerator(strTestType, strUrl, strClassName, strTestId);
	}

	/**
	 * Method to run a test in Firefox, whose NetExport writes a HAR file for every page into
	 * LOCAL_HAR_FILE_PATH/test_id (URL) or LOCAL_HAR_FILE_PATH/test_id/test_id_T (TRANSACTION).
	 * A TRANSACTION runs the run(WebDriver, String) method of the class downloaded from the server.
	 */
	public void harFileGenerator(String strTestType, String strUrl, String strClassName, String strTestId) throws Throwable {
		// Any type other than TRANSACTION (in any case) runs as a plain page load.
		boolean isTransaction = strTestType.toUpperCase().equals("TRANSACTION");
		// With LOCAL_HAR_FILE_PATH "har", test 5 (URL) writes to har/5 and test 8 (TRANSACTION) to
		// har/8/8_T. HarManager reads the first folder name as the test id.
		String strHarDir = Constants.LOCAL_HAR_FILE_PATH + File.separator + strTestId
				+ (isTransaction ? File.separator + strTestId + "_T" : "");

		FirefoxOptions options = new FirefoxOptions();
		// Both prefs go in before the driver starts, so the browser has auto export and the log
		// folder from its first page.
		options.addPreference("extensions.firebug.netexport.alwaysEnableAutoExport", true);
		options.addPreference("extensions.firebug.netexport.defaultLogDir", strHarDir);
		FirefoxDriver driver = new FirefoxDriver(options);
		try {
			driver.installExtension(Paths.get(Constants.FIRE_BUG_FILE_PATH));
			driver.installExtension(Paths.get(Constants.NET_EXPORT_FILE_PATH));
			if (isTransaction) {
				File fClassFolder = new File(Constants.CLASS_FILE_FOLDER_PATH);
				fClassFolder.mkdirs();
				// The class is fetched again on every run and overwrites an older file of the same
				// name.
				try (InputStream is = new URL(Constants.URL_TO_DOWNLOAD_CLASS_FILE + strClassName + ".class").openStream()) {
					Files.copy(is, new File(fClassFolder, strClassName + ".class").toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// A new loader on every run loads the class just downloaded instead of one cached
				// by an earlier loader. The parent loader lets the script see Selenium's
				// WebDriver.
				try (URLClassLoader loader = new URLClassLoader(new URL[] { fClassFolder.toURI().toURL() }, getClass().getClassLoader())) {
					Class<?> clsScript = loader.loadClass(strClassName);
					// The script class needs a public no-argument constructor and a public
					// run(WebDriver, String).
					clsScript.getMethod("run", WebDriver.class, String.class).invoke(clsScript.getDeclaredConstructor().newInstance(), driver, strUrl);
				} catch (InvocationTargetException e) {
					// Rethrowing the cause lets the caller see the script's own exception rather
					// than the reflection wrapper.
					throw e.getCause();
				}
			} else {
				driver.get(strUrl);
			}
			System.out.println("Ran " + strTestType + " test " + strTestId + ": " + driver.getTitle());
		} finally {
			// Quitting in finally closes the browser even when the download or the script fails.
			driver.quit();
		}
	}

	/**
	 * Method to summarise every page of a HAR file (TRANSACTION).
	 */
	public JSONArray getSummary(String strHarFile) throws Throwable {
		JSONObject joLog = readHarLog(strHarFile);
		// One summary per page, in the order of the file's pages array.
		JSONArray jaPages = joLog.getJSONArray("pages");
		JSONArray jaSummaries = new JSONArray();
		for (int i = 0; i < jaPages.size(); i++) {
			jaSummaries.add(getPageSummary(joLog, jaPages.getJSONObject(i)));
		}
		return jaSummaries;
	}

	/**
	 * Method to put the summary of the page of a HAR file into joSummary (URL).
	 */
	public void getSummary(JSONObject joSummary, String strHarFileName, String strHarFile) throws Throwable {
		System.out.println("Summary of " + strHarFileName);
		JSONObject joLog = readHarLog(strHarFile);
		// Only the first page is summarised. putAll overwrites any keys of the same name already
		// in joSummary.
		joSummary.putAll(getPageSummary(joLog, joLog.getJSONArray("pages").getJSONObject(0)));
	}

	JSONObject readHarLog(String strHarFile) throws Throwable {
		return JSONObject.fromObject(new String(Files.readAllBytes(Paths.get(strHarFile)), StandardCharsets.UTF_8)).getJSONObject("log");
	}

	/**
	 * A page's title, start, onContentLoad and onLoad, the number of its entries and the sum of their response body sizes.
	 */
	JSONObject getPageSummary(JSONObject joLog, JSONObject joPage) {
		long lEntries = 0;
		long lBodySize = 0;
		JSONArray jaEntries = joLog.getJSONArray("entries");
		for (int i = 0; i < jaEntries.size(); i++) {
			JSONObject joEntry = jaEntries.getJSONObject(i);
			// Entries are matched to the page by pageref. An entry without pageref is counted for
			// no page.
			if (joPage.getString("id").equals(joEntry.optString("pageref"))) {
				lEntries++;
				// A bodySize of -1 or a missing one still counts the entry but adds no bytes.
				// Sizes 100, -1 and 50 give 3 entries and 150 bytes.
				long lSize = joEntry.getJSONObject("response").optLong("bodySize", -1);
				if (lSize >= 0) {
					lBodySize += lSize;
				}
			}
		}
		JSONObject joPageSummary = new JSONObject();
		joPageSummary.put("title", joPage.optString("title"));
		joPageSummary.put("startedDateTime", joPage.optString("startedDateTime"));
		// pageTimings must be present or getJSONObject throws; a missing timing inside it is
		// passed on as absent.
		joPageSummary.put("onContentLoad", joPage.getJSONObject("pageTimings").opt("onContentLoad"));
		joPageSummary.put("onLoad", joPage.getJSONObject("pageTimings").opt("onLoad"));
		joPageSummary.put("entries", lEntries);
		joPageSummary.put("bodySize", lBodySize);
		return joPageSummary;
	}
}
