/*
 * A thread loop that, while the shared network flag is set, sends an "active" status with the MAC
 * and node user id every NODE_STATUS_CHECK_EVERY milliseconds. A pass that finds the flag false
 * sets isConnectedBack. The next pass that finds the flag true also sends a fresh pingCmd location
 * with remarks "Network re-connected", before the status.
 */
package com.mellatix.eum.controller;

import com.mellatix.eum.common.Constants;
import com.mellatix.eum.manager.EumManager;

import net.sf.json.JSONObject;

/**
 * Class to check for Internet availability
 * for every NODE_STATUS_CHECK_EVERY 
 *
 */
public class NetworkChecker extends Thread {
	EumManager em = null;
	/**
	 * Set when a pass finds the network down and cleared once the re-connection location is sent,
	 * so that location goes out once per outage.
	 */
	Boolean isConnectedBack = false;
	JSONObject joNodeLocation = null;
	JSONObject joNodeStatus = null;
	
	public NetworkChecker() {
		em = new EumManager();
		joNodeLocation = new JSONObject();
		joNodeStatus = new JSONObject();
	}
	/**
	 * Method to check the internet availability 
	 * until it gets connected back
	 */
	public void run() {
		
		while(true) {
			try {
				if(Constants.IS_NETWORK_ALIVE) {
					Constants.IS_NETWORK_ALIVE = true;
					if(isConnectedBack) {
						if(Constants.IS_NETWORK_ALIVE) {
							isConnectedBack = false;
							System.out.println("Network re-connected");
							joNodeLocation = em.pingCmd();
							joNodeLocation.put("Mac", Constants.MACHNE_MAC_ADDRESS);
							joNodeLocation.put("remarks", "Network re-connected");
							joNodeLocation.put("NodeUserId", Constants.NODE_USER_ID);
							em.sendToServer(Constants.COMMAND_AGENT_LOCATION, joNodeLocation.toString());
							System.out.println("Sent Location details to mellatix");
						}
					}
					System.out.println("Network active");
					joNodeStatus.put("Mac", Constants.MACHNE_MAC_ADDRESS);
					joNodeStatus.put("NodeUserId", Constants.NODE_USER_ID);
					joNodeStatus.put("status", "active");
					em.sendToServer(Constants.COMMAND_AGENT_STATUS, joNodeStatus.toString());
					System.out.println("Sent Agent status to mellatix");
				} else {
					Constants.IS_NETWORK_ALIVE = false;
					isConnectedBack = true;
					System.out.println("Network disconnected");
				}
				Thread.sleep(Constants.NODE_STATUS_CHECK_EVERY);
			} catch (Throwable e) {
				System.out.println("Exception in run() of NetworkChecker class"+e.getMessage());
				e.printStackTrace();
			} finally {
				// Both objects are cleared after every pass, failed ones included, so no keys
				// carry over.
				joNodeStatus.clear();
				joNodeLocation.clear();
			}
		}
	}
}
