import org.openqa.selenium.WebDriver;

/**
 * A transaction script as the server hands it out: it opens the test's page, then a second one.
 */
public class TwoPageScript {

	/**
	 * EumManager calls this by reflection, so the no-argument constructor and this exact signature
	 * must stay. Two page loads give two HAR files.
	 */
	public void run(WebDriver driver, String strUrl) {
		driver.get(strUrl);
		driver.get(strUrl + "?step=2");
	}
}
