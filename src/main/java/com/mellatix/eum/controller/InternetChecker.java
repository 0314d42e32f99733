package com.mellatix.eum.controller;

import com.mellatix.eum.common.Constants;
import com.mellatix.eum.manager.EumManager;

import net.sf.json.JSONObject;

/**
 * A Non UI thread that reports the network status of the node.
 * 1. While the network is alive, it sends the node status to the mellatix server
 * 2. If the network is connected back after going down, it also sends the node location
 */
public class InternetChecker extends Thread{

	EumManager em = null;
	/**
	 * Set while the network is down, so location is resent once on the first active pass after
	 * recovery.
	 */
	Boolean isConnectedBack = false;
	
	JSONObject joNodeLocation = null; // Used to send node location to server
	JSONObject joNodeStatus = null;
	
	
	public InternetChecker(){
		em = new EumManager();
		
		joNodeLocation = new JSONObject();
		joNodeStatus = new JSONObject();
	}
	
	public void run(){

		while(true){
			try{
				// Probes the server on every pass and keeps IS_NETWORK_ALIVE in step with it.
				if(em.getInternetStatus()){
					Constants.IS_NETWORK_ALIVE = true;
				
					// Sending Node location after the Network goes down and when it is connected back
					if(isConnectedBack && Constants.IS_NETWORK_ALIVE){
						// Reset before sending, so a failed send is not retried on later passes.
						isConnectedBack = false;
						System.out.println("NETWORK re-CONNECTED");

						//send api for Update Node Location
						joNodeLocation = em.getNodeLocation();
						joNodeLocation.put("Mac", Constants.MACHNE_MAC_ADDRESS);
						joNodeLocation.put("NodeUserId", Constants.NODE_USER_ID);
						joNodeLocation.put("remarks","Network re-connected");
						joNodeLocation.put("success", true);

						em.sendToServer(Constants.COMMAND_AGENT_LOCATION, joNodeLocation.toString());
					}
					
					// Sending status of the node to server
					System.out.println("Internet Status : Active");
					joNodeStatus.put("Mac", Constants.MACHNE_MAC_ADDRESS);
					joNodeStatus.put("NodeUserId",Constants.NODE_USER_ID);
					joNodeStatus.put("status", "active");
					
					em.sendToServer(Constants.COMMAND_AGENT_STATUS,joNodeStatus.toString());
					
					System.out.println("Sent Agent status to mellatix :Active");
				}else{
					Constants.IS_NETWORK_ALIVE = false;
					// Marks the outage so the next active pass reports the location again.
					isConnectedBack  = true;
					System.out.println("Network disconnected");
				}
			}catch(Throwable t){
				System.out.println("Exception in run() of NetworkChecker class"+t.getMessage());
				t.printStackTrace();
			}finally{
			
				// clearing all the json objects
				joNodeStatus.clear();
				joNodeLocation.clear();
				try{
					//makes the current thread to sleep for a time given as the value of INTERNET_CHECK_EVERY
					sleep(Constants.INTERNET_CHECK_EVERY);
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		}
	}
	
}
