package com.mellatix.eum.controller;

import com.mellatix.eum.common.Constants;
import com.mellatix.eum.manager.EumManager;
import com.mellatix.eum.manager.HarManager;

import java.io.File;
import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class HarChecker extends Thread{
	
	EumManager em = null;
	HarManager hm = null;
	
	ArrayList<String> alTestIds = null;
	ArrayList<String> alAllFilesInDir = null;
	String strTransDir = "";
	
	JSONObject joSummary = null;
	JSONArray jaRtnSummaries = null;
	String strTargetHarFilePath = null;
	String strHarFileName = null;
	JSONObject joHarResponse = null;
	JSONObject joExportResponse = null;
	JSONObject joDeleteResponse = null;

	public HarChecker() {
		em = new EumManager();
		hm = new HarManager();
		
		alTestIds = new ArrayList<String>();
		alAllFilesInDir = new ArrayList<String>();
		
		joSummary = new JSONObject();
		jaRtnSummaries = new JSONArray();
		
		joHarResponse = new JSONObject();
		joExportResponse = new JSONObject();
		joDeleteResponse = new JSONObject();
	}
	
	@Override
	public void run() {
		try {
			CheckHar();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * a method used to check for the Har files in the local Har file path and send their summaries to the server
	 * @throws Throwable
	 */
	public void CheckHar() throws Throwable{
		// Loops forever; each pass is caught separately so one bad file or server error does not
		// stop later polls.
		while(true){
			try{
				// 1. Get all test_id
				alTestIds = hm.getAllTestIds();
				
				if(!alTestIds.isEmpty()){ // if not empty, then continue to check the Test_id's list and corresponding Har files
					// 2. Go into every test_Id directory and read all file names		
					for(String strTestId : alTestIds){					
						// The path is LOCAL_HAR_FILE_PATH/test_id, so each test id must name a
						// subdirectory there.
						alAllFilesInDir = hm.GetAllFilesInDirectory(Constants.LOCAL_HAR_FILE_PATH + File.separator + strTestId);
						
						// 3. Here get file path for each file
						for(String strFile : alAllFilesInDir){
							// 4.1. get summary for normal vs transaction
							File curHarFile = new File(strFile);								
							strHarFileName = curHarFile.getName(); 
							// The parent directory name picks the summary kind: a name ending in
							// "_T" marks a transaction run.
							strTransDir = new File(curHarFile.getParent()).getName();
								
							// 4.2. adding details into JSONObject							
							joSummary.put("success", true);
							joSummary.put("failure", false);
							joSummary.put("mac", Constants.MACHNE_MAC_ADDRESS);
							// Throws NumberFormatException if a test id is not numeric, which
							// abandons the rest of this pass.
							joSummary.put("test_id", Long.parseLong(strTestId));
								
							// 4.3. check for transaction
							if(strTransDir.endsWith("_T")){
								joSummary.put("test_type", "TRANSACTION");
								// A transaction gives an array of summaries, while a URL test
								// fills joSummary in place below.
								jaRtnSummaries = em.getSummary(strFile);
								joSummary.put("harsummary", jaRtnSummaries);
								
							}
							else{
								joSummary.put("test_type","URL");
								em.getSummary(joSummary,curHarFile.getName(),strFile);
							}
																					
							// For example test id 12 and file a.har give "rum_12_a.har", the name
							// used on the server and for the export.
							strTargetHarFilePath = "rum_"+strTestId+"_"+strHarFileName;
							
							joSummary.put("harFilename", strTargetHarFilePath);
							
							// 6. sending summary to the server
							joHarResponse= em.sendToServer("HAR", joSummary.toString());
							
							// 7. if success in sending it to the server, 
							//	  then export the har file to other location (ie sent har location)
							if(joHarResponse.getBoolean("success")){
								// Export runs only after the server accepted the summary, and
								// delete only after export succeeded, so a failure at any step
								// leaves the file to be retried on the next pass.
								joExportResponse = hm.ExportHarFile(strFile, strTargetHarFilePath, strTestId);
								
								// 8. if success in exporting Har, then delete it from the local location 
								if(joExportResponse.getBoolean("success")){
									joDeleteResponse = hm.deleteHar(strFile);																		
									if(joDeleteResponse.getBoolean("success"))
										System.out.println("Deleted File");
								}
							}
							// 9. clear all the JSONObject
							joDeleteResponse.clear();
							joExportResponse.clear();
							joHarResponse.clear();
							joSummary.clear();		
							jaRtnSummaries.clear();
						}
					}
				}
				else
					System.out.println("Not Found Test Ids");
					
			}catch(Throwable t){
				System.out.println("Exception in HarChecker.run " + t.getMessage());
				t.printStackTrace();
				joSummary.clear();
				jaRtnSummaries.clear();
			}

			// 10. wait for HAR_CHECK_EVERY before checking again
			sleep(Constants.HAR_CHECK_EVERY);
		}
	}
}
