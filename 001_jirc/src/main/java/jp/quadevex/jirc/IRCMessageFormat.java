package jp.quadevex.jirc;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Builds display text from the jp.quadevex.jirc.IRCMessage bundle; a missing key throws
 * MissingResourceException.
 */
public class IRCMessageFormat
{
	/**
	 * The bundle is loaded once, when the class is first used.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("jp.quadevex.jirc.IRCMessage");

	static String format(String key, String[] str)
  {
		final String pattern = bundle.getString(key);
  	// Array elements fill {0}, {1} and so on in order; extra elements are ignored.
  	final String formatStr = (MessageFormat.format(pattern, str));

		return formatStr;
	}

	public static String getJoinMessage(String[] str)
	{
		return format("join", (String[])str);
	}

	public static String getPartMessage(String[] str)
	{
		// More than two arguments selects the "partx" pattern; kick works the same way.
		if (str.length > 2)
		{
			return format("partx", (String[])str);
		}
		return format("part", (String[])str);
	}

	public static String getKickMessage(String[] str)
	{
		if (str.length > 2)
		{
			return format("kickx", (String[])str);
		}
		return format("kick", (String[])str);
	}

	public static String getModeMessage(String[] str)
	{
		// The reverse of part and kick: more than two arguments selects "mode", otherwise "modex".
		if (str.length > 2)
		{
			return format("mode", (String[])str);
		}
		return format("modex", (String[])str);
	}

	public static String getTopicMessage(String[] str)
	{
		return format("topic", (String[])str);
	}

	public static String getQuitMessage(String[] str)
	{
		return format("quit", (String[])str);
	}

	public static String getNickMessage(String[] str)
	{
		return format("nick", (String[])str);
	}

	public static String getKillMessage(String[] str)
	{
		return format("kill", (String[])str);
	}

	public static String getInviteMessage(String[] str)
	{
		return format("invite", (String[])str);
	}

	public static String getWallopsMessage(String[] str)
	{
		return format("wallops", (String[])str);
	}

	public static String getErrorMessage(String[] str)
	{
		return format("error", (String[])str);
	}
}
