/*
 * A thread loop that claims the shared AGENT_RUN_STATUS flag, asks the server for an assigned test
 * and runs harFileGenerator for a TRANSACTION test. While the flag is cleared for the test,
 * AgentRunStatus reports busy. The flag is set true again after the test and again unconditionally
 * in the outer finally, so a failure cannot leave it false. Passes are NODE_STATUS_CHECK_EVERY
 * milliseconds apart.
 */
package com.mellatix.eum.controller;

import com.mellatix.eum.bean.LocationBean;
import com.mellatix.eum.common.Constants;
import com.mellatix.eum.manager.EumManager;

import java.util.Calendar;

import net.sf.json.JSONObject;

/**
 * Class that runs and gets the assigned test for every NODE_STATUS_CHECK_EVERY
 * and runs Transaction based EUM tests
 *
 */
public class NodeChecker extends Thread {
	EumManager em  = null;
	LocationBean lb = null;
	JSONObject joNodeRunStatus = null;
	JSONObject joEumTestDetails = null;
	JSONObject joExecutionStatus = null; 
	/**
	 * Kept as a field so the catch can report it. On a failed pass it still holds the previous
	 * pass's value, which is 0 before any success.
	 */
	long diffInMillis = 0;
	public NodeChecker() {
		em = new EumManager();
		joNodeRunStatus = new JSONObject();
		joEumTestDetails = new JSONObject();
		joExecutionStatus = new JSONObject();
	}
	/**
	 * Method gets the assigned test from Mellatix server and 
	 * runs its based on its type.
	 *
	 */
	public void run() {

		while (true) {
			try {
				try {
					if(Constants.AGENT_RUN_STATUS) {
						synchronized(this) {
							// The flag is checked again under the lock. If it was cleared in
							// between, break leaves the while loop for good once the finally
							// blocks have run.
							if(Constants.AGENT_RUN_STATUS) {
								Constants.AGENT_RUN_STATUS = false;
							} else {
								break;
							}
						}
						joNodeRunStatus.put("status", "ready");
						joNodeRunStatus.put("Mac", Constants.MACHNE_MAC_ADDRESS);
						
						joEumTestDetails = em.getEumTestDetails(joNodeRunStatus);
						System.out.println("Got the details.."+joEumTestDetails);
						Calendar calExecStart = Calendar.getInstance();
						// containsKey guards a reply that has no test_type. Types other than
						// TRANSACTION are fetched but not run here.
						if(joEumTestDetails.containsKey("test_type") && joEumTestDetails.getString("test_type").toUpperCase().equals("TRANSACTION")){
							em.harFileGenerator(joEumTestDetails.getString("test_type"), joEumTestDetails.getString("url"), joEumTestDetails.getString("class_name"), joEumTestDetails.getString("test_id"));
						} 
						Constants.AGENT_RUN_STATUS = true;
						Calendar calExecEnd = Calendar.getInstance();
						// Elapsed wall time in milliseconds: a start at 1000 and an end at 4500
						// give 3500.
						diffInMillis = calExecEnd.getTimeInMillis()-calExecStart.getTimeInMillis();
						joExecutionStatus.put("execution_time", diffInMillis);
						joExecutionStatus.put("execution_status", true);
						joExecutionStatus.put("error", "");
					}
					
				} catch (Exception e) {
					joExecutionStatus.put("execution_time", diffInMillis);
					joExecutionStatus.put("execution_status", false);
					joExecutionStatus.put("error", "");
					e.printStackTrace();
				} finally {
					joExecutionStatus.clear();
				}
			} catch (Throwable t) {
				joNodeRunStatus.put("success", false);
				joNodeRunStatus.put("status", "error");
				joNodeRunStatus.put("Mac", Constants.MACHNE_MAC_ADDRESS);
				joNodeRunStatus.put("remarks",""+t.getMessage());
				
				System.out.println("Exception in run() of AgentRunStatus "+t.getMessage());
				t.printStackTrace();				
			}  finally{				
				// Restores the flag even after an Error that escaped the inner catch, so
				// AgentRunStatus does not keep reporting busy.
				Constants.AGENT_RUN_STATUS = true;
				if(joNodeRunStatus != null) {
					joNodeRunStatus.clear();
				}
				if(joEumTestDetails != null) {
					joEumTestDetails.clear();
				}
				try {
					Thread.sleep(Constants.NODE_STATUS_CHECK_EVERY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			
		}
	}
}
