package com.mellatix.eum;

import com.mellatix.eum.common.Constants;
import com.mellatix.eum.controller.AgentRunStatus;
import com.mellatix.eum.controller.HarChecker;
import com.mellatix.eum.controller.InternetChecker;
import com.mellatix.eum.controller.LocationChecker;

/**
 * Starts the agent: loads resource/config.properties from the base directory, then one thread per job.
 */
public class EumAgent {

	public static void main(String[] args) throws Throwable {
		// Config must load first, because the four threads read its settings. A missing config
		// file throws here and ends main before any thread starts.
		Constants.loadConfigProperties();

		new InternetChecker().start();
		new LocationChecker().start();
		new AgentRunStatus().start();
		new HarChecker().start();
	}
}
