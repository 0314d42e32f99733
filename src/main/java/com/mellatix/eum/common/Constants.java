/*
 * Fills shared static settings once at startup and exposes them to the agent's threads.
 * loadConfigProperties reads resource/config.properties under the working directory, joins
 * relative paths onto that directory and converts timer settings to milliseconds. It takes OS and
 * Java details from system properties and picks a MAC lookup by OS name. It must finish before the
 * checker threads start, because they read these fields directly. AGENT_RUN_STATUS and
 * IS_NETWORK_ALIVE are not load-once values: the thread classes read and write them as flags
 * shared between threads.
 */
package com.mellatix.eum.common;

import com.mellatix.eum.manager.EumManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Constants {
	
	//################################################### Paths #########################################################################################

	public static String CONFIG_FILE_PATH;
	
	//##################################################################################################################################################
	
	//################################################### To send various type of data to Server ######################################################
	
	public static Boolean IS_NETWORK_ALIVE;
	
	/**
	 * These are the command names passed as the first argument of sendToServer. NetworkChecker and
	 * SendLocation send location records under this one, and NetworkChecker sends its active
	 * status under COMMAND_AGENT_STATUS.
	 */
	public static String  COMMAND_AGENT_LOCATION;
	
	public static String  COMMAND_AGENT_STATUS;
	
	//##################################################################################################################################################
	
	//############################################## OS related Details #################################################################################
	
	public static String TRACE_CMD_WIN;
	public static String TRACE_CMD_LINUX;
	
	/**
	 * Holds the lower-cased os.name. loadConfigProperties tests it for substrings such as "win" or
	 * "nux" to choose the MAC lookup.
	 */
	public static String OS =null;
	public static String OS_VERSION=null;
	
	public static String IPADDRESS_PATTERN;
	
	/**
	 * Holds the JVM working directory at load time. Every relative path from the config file is
	 * joined onto it with File.separator.
	 */
	public static String AGENT_BASE_DIR = null;
	
	//##################################################################################################################################################
	
	//############################################## USER details ####################################################################################
	
	public static String NODE_USER_ID = null;
	
	//##################################################################################################################################################
	
	public static String FIRE_BUG_FILE_PATH = null;	
	
	public static String NET_EXPORT_FILE_PATH = null;
	
	public static String AGENT_TYPE = null;
	
	public static String JAVA_VERSION = null;
	
	public static String LOCAL_HAR_FILE_PATH = null;
	
	public static String EXPORT_URL = null;
	
	public static String CLASS_FILE_FOLDER_PATH = null;
	
	/**
	 * Holds dash-separated upper-case hex pairs such as 00-1A-2B-3C-4D-5E. It is null when the OS
	 * matches neither branch or the Linux lookup finds nothing, and empty when the Windows lookup
	 * fails.
	 */
	public static String MACHNE_MAC_ADDRESS = null;
	
	public static String MACHINE_IP_ADDRESS = null;
	
	public static String JRE_VERSION = null;
	
	public static String SELENIUM_VERSION = null;
	
	public static String FIRE_BUG_VERSION = null;
	
	public static String NETEXPORT_VERSION = null;
	
	/**
	 * Starts true, meaning no test is running. NodeChecker clears it while it fetches and runs a
	 * test, and AgentRunStatus reports "busy" while it is false.
	 */
	public static Boolean AGENT_RUN_STATUS = true;
	
	public static String AGENT_VERSION = null;
	//##################################################################################################################################################
	
	//######################################################### TIMERS ################################################################
	
	public static Long LOCATION_SEND_EVERY;

	/**
	 * Configured in seconds and stored in milliseconds. It is the sleep between passes of
	 * AgentRunStatus, NetworkChecker and NodeChecker.
	 */
	public static Long NODE_STATUS_CHECK_EVERY;
	
	/**
	 * Configured in minutes and stored in milliseconds, like HAR_CHECK_EVERY.
	 */
	public static Long INTERNET_CHECK_EVERY;
	
	public static Long HAR_CHECK_EVERY;
	
	//##################################################################################################################################################
	
	//################################################# Server Details #################################################################################
	
	public static String URL_TO_SEND_NODE_DETAILS;
	public static String URL_TO_DOWNLOAD_CLASS_FILE;
	
	//##################################################################################################################################################
	
	public static String AGENT_LOCATION = "";
	
	public static long FIVE_MINUTE_MILLISECONDS;
	

	/**
	 * 
	 * Method to load values form config.properties file.
	 * @throws Throwable
	 * 
	 */
	public static void loadConfigProperties() throws Throwable {
		Properties prop = new Properties();
		InputStream is = null;

		// Created before the try so that pingCmd can run at the end of a successful load.
		EumManager em = new EumManager();

		try {
			// Everything resolves against the directory the JVM started in, so the agent has to be
			// launched from its base directory for the config file to be found.
			AGENT_BASE_DIR = System.getProperty("user.dir");
			CONFIG_FILE_PATH = "resource"+File.separator+"config.properties";

			is =  new FileInputStream(AGENT_BASE_DIR+File.separator+CONFIG_FILE_PATH);
			prop.load(is);

			System.out.println("##############END USER MONITORING AGENT ####################");

			AGENT_TYPE = prop.getProperty("agenttype");
			
			URL_TO_SEND_NODE_DETAILS = prop.getProperty("URL_TO_SEND_NODE_DETAILS");		
			URL_TO_DOWNLOAD_CLASS_FILE = prop.getProperty("URL_TO_DOWNLOAD_CLASS_FILE");

			// Converts minutes to milliseconds: a value of 5 gives 5*60*1000 = 300000.
			// Long.parseLong throws NumberFormatException for an absent or non-numeric key, which
			// aborts the load.
			LOCATION_SEND_EVERY = Long.parseLong(prop.getProperty("LOCATION_SEND_EVERY"))*60*1000L;

			// This one is in seconds, so 30 gives 30000 ms.
			NODE_STATUS_CHECK_EVERY = Long.parseLong(prop.getProperty("NODE_STATUS_CHECK_EVERY"))*1000L;

			INTERNET_CHECK_EVERY = Long.parseLong(prop.getProperty("INTERNET_CHECK_EVERY"))*60*1000L;

			HAR_CHECK_EVERY = Long.parseLong(prop.getProperty("HAR_CHECK_EVERY"))*60*1000L;

			// Seeds the flag that NetworkChecker, AgentRunStatus and SendLocation test on every
			// pass.
			IS_NETWORK_ALIVE  =  new EumManager().getInternetStatus();

			COMMAND_AGENT_LOCATION = "LOCATION";

			COMMAND_AGENT_STATUS = "STATUS";

			OS= System.getProperty("os.name").toLowerCase(); 
			OS_VERSION = System.getProperty("os.version").toLowerCase();

			TRACE_CMD_WIN = prop.getProperty("tracecmdwin");
			TRACE_CMD_LINUX = prop.getProperty("tracecmdlinux");
			JAVA_VERSION = System.getProperty("java.version");

			// String concatenation turns a missing key into the literal text "null" inside the
			// path.
			LOCAL_HAR_FILE_PATH = AGENT_BASE_DIR+File.separator+prop.getProperty("localharfilepath");
			EXPORT_URL = prop.getProperty("URL_TO_EXPORT_HAR");

			FIRE_BUG_FILE_PATH = AGENT_BASE_DIR+File.separator+prop.getProperty("firebugfilepath");

			NET_EXPORT_FILE_PATH = AGENT_BASE_DIR+File.separator+prop.getProperty("netexportfilepath");
			
			NODE_USER_ID = prop.getProperty("nodeuserid");
			CLASS_FILE_FOLDER_PATH = AGENT_BASE_DIR+File.separator+prop.getProperty("scriptsavepath");
			
			// WPT_SERVER is declared at the end of the class. A static field can be assigned here
			// wherever it is declared.
			WPT_SERVER = prop.getProperty("wpt_Server");
			
			// Any OS other than these leaves MACHNE_MAC_ADDRESS null.
			if (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf( "aix" ) >= 0) {
				MACHNE_MAC_ADDRESS = getLinuxMacAddress();
			} else if (OS.indexOf("win") >= 0) {
				MACHNE_MAC_ADDRESS = getWinMacAddress();
			}

			MACHINE_IP_ADDRESS = InetAddress.getLocalHost().getHostAddress();

			JRE_VERSION  = System.getProperty("java.version");	
			SELENIUM_VERSION = prop.getProperty("seleniumversion");
			
			FIRE_BUG_VERSION = prop.getProperty("firebugversion");
			
			NETEXPORT_VERSION = prop.getProperty("netexportversion");
			
			// IPv4 address regular expression pattern.
			IPADDRESS_PATTERN = "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
					"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
					"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
					"([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
			
			AGENT_LOCATION = prop.getProperty("AGENT_LOCATION");
			
			FIVE_MINUTE_MILLISECONDS = 5*60*1000;

			// Runs last so every value it may read has been loaded first; a location that can't be had
			// is only printed, as the checkers go on without it.
			em.pingCmd();

		} catch (Throwable t) {
			// The same Throwable is rethrown, so the caller still sees the failure, and the
			// finally block still closes the stream.
			System.out.println("Exception in loadConfigProperties() of Constants: " + t.getMessage());			
			throw t;
		} finally {
			// Runs whether the load succeeded or not. is stays null when the file could not be
			// opened, hence the check before close.
			prop.clear();
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * 
	 * Method to get System's Mac Address (Windows).
	 * @return strAddress
	 * @throws Throwable
	 * 
	 */
	public static String getWinMacAddress() throws Throwable {
		StringBuilder sbMac = new StringBuilder();
		String strMacAddress = "";
		
		try {
			// Get the IP address of the machine
			InetAddress ip = InetAddress.getLocalHost();
			// Finds the interface bound to the host's resolved address. If none has it, the result
			// is null, and the resulting exception below ends in the catch, which returns an empty
			// string.
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);

			byte[] mac = network.getHardwareAddress();

			for (int i = 0; i < mac.length; i++) {
				// Formats each byte as two upper-case hex digits, with a dash between bytes and
				// none after the last. %02X treats a byte as unsigned, so bytes 0x00, 0x1A and -1
				// give 00-1A-FF.
				sbMac.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));		
			}	
			
			strMacAddress = sbMac.toString();
		} catch (Throwable t) {
			System.out.println("Exception in getMacAddress() :"+ t.getMessage());
			t.printStackTrace();
		} finally {
			sbMac.delete(0, sbMac.length());	
		}
		
		return strMacAddress;
	}
	
	/**
	 * 
	 * Method to get System's Mac Address (Linux) from the output of "ifconfig -a".
	 * @return strMacAddress
	 * @throws Throwable
	 * 
	 */
	public static String getLinuxMacAddress1() throws Throwable {

		String strMacAddress = null;
		BufferedReader reader = null;;
		try {
			Process ps = Runtime.getRuntime().exec("ifconfig -a");

			InputStream in = ps.getInputStream();
			reader = new BufferedReader(new InputStreamReader(in));

			String line;
			while ((line = reader.readLine()) != null) {
				// Uses the first line whose HWaddr marker is past column 0. The MAC is the text
				// after those six characters, cut at the trimmed line length.
				if (line.lastIndexOf("HWaddr") > 0) {
					strMacAddress = line.substring(
							line.lastIndexOf("HWaddr") + 6,
							line.trim().length());
					break;
				}
			}

		} catch (Throwable t) {
			System.out.println("Exception in getLinuxMacAddress() "+ t.getMessage());
			t.printStackTrace();
		} finally {
			if(reader != null) {
				reader.close();
			}
		}

		return strMacAddress.trim();
	}
	
	/**
	 * 
	 * Method to get System's Mac Address (Linux).
	 * @return Mac Address of the first network interface that has one
	 * @throws Throwable
	 * 
	 */
	public static String getLinuxMacAddress() throws Throwable {
		String strMacAddress = null;
		
		try {
			String firstInterface = null;
			// Maps interface name to formatted MAC, but only the entry for firstInterface is
			// returned.
			Map<String, String> addressByNetwork = new HashMap<String, String>();			
			
			try {
				Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
				while (networkInterfaces.hasMoreElements()) {
					NetworkInterface network = networkInterfaces.nextElement();
					byte[] bmac = network.getHardwareAddress();
					if (bmac != null) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < bmac.length; i++) {
							sb.append(String.format("%02X%s", bmac[i], (i < bmac.length - 1) ? "-"
									: ""));
						}
						// Interfaces whose address is null or formats to an empty string are
						// skipped. firstInterface therefore names the first interface, in
						// enumeration order, that has a real address.
						if (!sb.toString().isEmpty())
							addressByNetwork.put(network.getName(), sb.toString());
						if (!sb.toString().isEmpty() && firstInterface == null) 
							firstInterface = network.getName();
					}
				}
			} catch (Throwable t) {
				System.out.println("Exception in getLinuxMacAddress()"+ t.getMessage());
				t.printStackTrace();
				// The rethrow hands control to the outer catch, which leaves strMacAddress null,
				// so the method returns null instead of throwing.
				throw t;
			} 
			strMacAddress = firstInterface == null ? null : addressByNetwork.get(firstInterface);
		
		} catch (Throwable t) {
			System.out.println("Exception in getLinuxMacAddress() "+ t.getMessage());
			t.printStackTrace();
		}
		return strMacAddress == null ? null : strMacAddress.trim();
	}
	
	public static String WPT_SERVER;
}
