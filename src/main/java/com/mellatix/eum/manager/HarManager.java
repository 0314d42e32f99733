package com.mellatix.eum.manager;

import com.mellatix.eum.common.Constants;
import com.mellatix.eum.controller.DirectoryFileFilter;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import net.sf.json.JSONObject;

/**
 * Finds the HAR files that the tests left in LOCAL_HAR_FILE_PATH, exports them to the server and deletes them.
 */
public class HarManager {

	/**
	 * Method to get the test ids, the names of the folders in LOCAL_HAR_FILE_PATH.
	 */
	public ArrayList<String> getAllTestIds() {
		ArrayList<String> alTestIds = new ArrayList<String>();
		// listFiles gives null when LOCAL_HAR_FILE_PATH is missing or unreadable, which leads to
		// an empty list.
		File[] fTestDirs = new File(Constants.LOCAL_HAR_FILE_PATH).listFiles(new DirectoryFileFilter());
		if (fTestDirs != null) {
			for (File fTestDir : fTestDirs) {
				alTestIds.add(fTestDir.getName());
			}
		}
		return alTestIds;
	}

	/**
	 * Method to get the paths of all files under a folder, subfolders included.
	 */
	public ArrayList<String> GetAllFilesInDirectory(String strDir) {
		ArrayList<String> alFiles = new ArrayList<String>();
		// The recursion reaches the test_id_T folder of a TRANSACTION. Only files are listed, and
		// an unreadable folder adds nothing.
		File[] fFiles = new File(strDir).listFiles();
		if (fFiles != null) {
			for (File fFile : fFiles) {
				if (fFile.isDirectory()) {
					alFiles.addAll(GetAllFilesInDirectory(fFile.getPath()));
				} else {
					alFiles.add(fFile.getPath());
				}
			}
		}
		return alFiles;
	}

	/**
	 * Method to send a HAR file to the server, which keeps it under strTargetName.
	 */
	public JSONObject ExportHarFile(String strHarFile, String strTargetName, String strTestId) throws Throwable {
		// Both query values are URL-encoded, so a name with spaces or "&" reaches the server
		// whole.
		String strUrl = Constants.EXPORT_URL + "?harFilename=" + URLEncoder.encode(strTargetName, StandardCharsets.UTF_8)
				+ "&test_id=" + URLEncoder.encode(strTestId, StandardCharsets.UTF_8);
		// The file is sent as raw bytes. A read failure throws here; a failed POST returns success
		// false.
		return EumManager.postToServer(strUrl, "application/octet-stream", Files.readAllBytes(Paths.get(strHarFile)));
	}

	/**
	 * Method to delete a HAR file; success says whether it went.
	 */
	public JSONObject deleteHar(String strHarFile) {
		JSONObject joDelete = new JSONObject();
		// A missing or undeletable file gives false rather than an exception.
		joDelete.put("success", new File(strHarFile).delete());
		return joDelete;
	}
}
