package com.mellatix.eum.controller;

import com.mellatix.eum.common.Constants;
import com.mellatix.eum.manager.EumManager;

import net.sf.json.JSONObject;

/**
* <p> Class sends agent's location periodically for every LOCATION_SEND_EVERY
* 
*/
public class SendLocation extends Thread {
	EumManager em = null;
	JSONObject joNodeLocation = null;
	public SendLocation() {
		em = new EumManager();
		joNodeLocation = new JSONObject();
	}

	/**
	 * Method to send location details of agent to Mellatix periodically.
	 */
	public void run() {
		System.out.println("Net work status:"+Constants.IS_NETWORK_ALIVE);
		// The loop ends for good once IS_NETWORK_ALIVE is false at the top of a pass; it is never
		// restarted.
		while (Constants.IS_NETWORK_ALIVE) {
			try {
				// Checks connectivity again on each pass, so a drop skips the send without ending
				// the loop.
				if(em.getInternetStatus()) {
					joNodeLocation = em.pingCmd();
					joNodeLocation.put("Mac", Constants.MACHNE_MAC_ADDRESS);
					joNodeLocation.put("Remarks", "");
					joNodeLocation.put("NodeUserId", Constants.NODE_USER_ID);
					em.sendToServer(Constants.COMMAND_AGENT_LOCATION, joNodeLocation.toString());
				}
			} catch (Throwable e) {
				System.out.println("Excetion in run() : "+e.getMessage());
				e.printStackTrace();
			} finally {
				joNodeLocation.clear();
				try {
					// LOCATION_SEND_EVERY is already in milliseconds
					Thread.sleep(Constants.LOCATION_SEND_EVERY);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
}
