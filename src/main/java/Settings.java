/**
 * Reads the "key=value" lines of the settings resource app.settings.txt shipped in the jar.
 */
final class Settings
{
	private TextResources lines = new TextResources("settings", "app");

	/**
	 * returns the value of the key, or "" when it is not set
	 */
	public final String get(String key)
	{
		String line;
		for (int i = 1; !(line = this.lines.getString(i)).equals(""); i++)
		{
			if (line.startsWith(key + "="))
			{
				return line.substring(key.length() + 1);
			}
		}
		return "";
	}
}
