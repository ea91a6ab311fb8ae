/**
 * Holds the canvas size and opens URLs, reporting platform failure as false.
 */
public final class Screen
{
	static int width, height;
	static boolean wideMode = false;
	
	static boolean openUrl(String url)
	{
		try
		{
			Platform.midlet.platformRequest(url);
			return true;
		}
		catch(Exception _ex)
		{
			return false;
		}
	}
}
