package com.mellatix.eum.controller;

import com.mellatix.eum.bean.LocationBean;
import com.mellatix.eum.common.Constants;
import com.mellatix.eum.manager.EumManager;

import net.sf.json.JSONObject;

/**
 * This acts as a thread and sends the location of an agent (client system on which Mellatix EUM Agent is running) to the server
 * whenever the Internet connection is alive.
 */
public class LocationChecker extends Thread{
	
	EumManager em = null; 
	LocationBean lb = null;
	JSONObject joNodeLocation = null;
	
	public LocationChecker(){
		em = new EumManager();		
		lb = new LocationBean();
		joNodeLocation = new JSONObject();
	}
	
	public void run(){

		// The loop condition is checked only between passes; once IS_NETWORK_ALIVE is false the
		// thread ends and is not restarted here.
		while(Constants.IS_NETWORK_ALIVE){
			try{
				// The send happens only when this live check passes; otherwise the pass just
				// sleeps.
				if(em.getInternetStatus()){ // checks if Internet connection is alive or not
					joNodeLocation.put("Country", lb.getCountry());
					joNodeLocation.put("State", lb.getState());
					joNodeLocation.put("City", lb.getCity());
					joNodeLocation.put("Lat", lb.getLat());
					joNodeLocation.put("Lon", lb.getLon());													
					joNodeLocation.put("Mac", Constants.MACHNE_MAC_ADDRESS);
					joNodeLocation.put("Remarks","");
					joNodeLocation.put("NodeUserId", Constants.NODE_USER_ID);
					joNodeLocation.put("success", true);
					
					em.sendToServer(Constants.COMMAND_AGENT_LOCATION, joNodeLocation.toString());
					
					// Reads the fields back after sending; a missing key would throw here and be
					// caught below.
					System.out.println("SENT AGENT LOCATION :\t" + joNodeLocation.getString("Country") + "- " + joNodeLocation.getString("State") + "- " + joNodeLocation.getString("City")); 
				}
			}catch(Throwable t){
				System.out.println("Excetion in run() : " + t.getMessage());
				t.printStackTrace();
			}
			finally{
				// Cleared after every pass so each message is built fresh from the bean.
				joNodeLocation.clear();
				try{
					// makes the current thread to sleep for a time given as the value of LOCATION_SEND_EVERY
					sleep(Constants.LOCATION_SEND_EVERY);
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		}
	}
	
	
}
