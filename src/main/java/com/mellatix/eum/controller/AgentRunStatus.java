/*
 * Runs forever as a thread that reports this agent's state to the server and starts any test the
 * server assigns. While AGENT_RUN_STATUS is false, as NodeChecker leaves it during a test, each
 * pass sends a busy status. Otherwise, with the network flag set, it adds location from pingCmd,
 * asks getEumTestDetails for a test and hands the test to doAction. A failing pass sends an error
 * status instead. The JSON objects are reused and cleared between passes, which are
 * NODE_STATUS_CHECK_EVERY milliseconds apart.
 */
package com.mellatix.eum.controller;

import com.mellatix.eum.common.Constants;
import com.mellatix.eum.manager.EumManager;

import net.sf.json.JSONObject;

public class AgentRunStatus extends Thread {
	EumManager em  = null;
	JSONObject joNodeRunStatus = null;
	JSONObject joLocation = null;
	JSONObject joEumTestDetails = null;
	
	public AgentRunStatus() {
		em = new EumManager();
		joNodeRunStatus = new JSONObject();
		joLocation = new JSONObject();
		joEumTestDetails = new JSONObject();
	}
	/**
	 * 
	 * Method gets the execution status of Agent and 
	 * send to the server for every NODE_STATUS_CHECK_EVERY.
	 *
	 */
	public void run() {
		
		while(true) {
			try {				
				// success has to be put on every pass because the finally block clears the object.
				joNodeRunStatus.put("success", true);
				
				if(!Constants.AGENT_RUN_STATUS && Constants.IS_NETWORK_ALIVE) {
					joNodeRunStatus.put("status", "busy");
					joNodeRunStatus.put("remarks", "NA");
					joNodeRunStatus.put("Mac", Constants.MACHNE_MAC_ADDRESS);
					System.out.println("fsdfsdvfsdfd");
					em.sendToServer("AGENT", joNodeRunStatus.toString());
				} else {
					if(Constants.IS_NETWORK_ALIVE) {
						System.out.println("inside else condition");
						joNodeRunStatus.put("status", "ready");
						
						joLocation = em.pingCmd();
						System.out.println(joLocation);

						// Location is added only when pingCmd reports success; otherwise the
						// request goes without Country, State and City.
						if(joLocation.getBoolean("success")) {
							System.out.println("inside");
							joNodeRunStatus.put("Country", joLocation.getString("Country"));
							joNodeRunStatus.put("State", joLocation.getString("State"));
							joNodeRunStatus.put("City", joLocation.getString("City"));
						}
						joNodeRunStatus.put("Mac", Constants.MACHNE_MAC_ADDRESS);

						joEumTestDetails = em.getEumTestDetails(joNodeRunStatus);
						System.out.println("joEumTestDetails"+joEumTestDetails.toString());
						// A test_id of "-1" means no test is assigned. test_type is compared
						// upper-cased, so "url" also matches, and a URL test passes "NA" in place
						// of a class name.
						if(joEumTestDetails.getBoolean("success") && !joEumTestDetails.getString("test_id").equals("-1")) {
							if(joEumTestDetails.getString("test_type").toUpperCase().equals("TRANSACTION")){
								em.doAction(joEumTestDetails.getString("test_type"), joEumTestDetails.getString("url"), joEumTestDetails.getString("class_name"),joEumTestDetails.getString("test_id") );
							} else if(joEumTestDetails.getString("test_type").toUpperCase().equals("URL")) {
								em.doAction(joEumTestDetails.getString("test_type"), joEumTestDetails.getString("url"), "NA", joEumTestDetails.getString("test_id"));
							}
						}
					}
				}
				joLocation.clear();
				joNodeRunStatus.clear();				
			} catch (Throwable e) {
				joNodeRunStatus.put("success", false);
				joNodeRunStatus.put("status", "error");
				joNodeRunStatus.put("Mac", Constants.MACHNE_MAC_ADDRESS);
				joNodeRunStatus.put("remarks",""+e.getMessage());
				try {
					// A failure to send the error report is only printed, so the loop keeps
					// running.
					em.sendToServer("AGENT", joNodeRunStatus.toString());
				} catch (Throwable e1) {
					e1.printStackTrace();
				}

				System.out.println("Exception in run() of AgentRunStatus "+e.getMessage());
				e.printStackTrace();				
			}  finally{
				if(joLocation != null) {
					joLocation.clear();
				}				
				if(joNodeRunStatus != null) {
					joNodeRunStatus.clear();
				}
				if(joEumTestDetails != null) {
					joEumTestDetails.clear();
				}
				try {
					Thread.sleep(Constants.NODE_STATUS_CHECK_EVERY);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
}
