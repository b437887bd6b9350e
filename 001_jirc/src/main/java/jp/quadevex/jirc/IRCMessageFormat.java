/*
 * Turns IRC events into display text: each static method picks a message key and MessageFormat
 * fills its {0}, {1} and later placeholders with args in order. PART and KICK switch to the "x"
 * key when there are more than two args, while MODE does the opposite and uses "modex" for two or
 * fewer.
 */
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
	 * Loaded once when the class initialises. A missing bundle therefore fails the first use of
	 * any method with ExceptionInInitializerError.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("jp.quadevex.jirc.IRCMessage");

	static String format(String key, String[] args)
  {
		// With a pattern such as "{0} joined {1}" and args {"alice", "#c"}, the result is "alice
		// joined #c".
		return MessageFormat.format(bundle.getString(key), args);
	}

	public static String getJoinMessage(String[] args)
	{
		return format("join", args);
	}

	public static String getPartMessage(String[] args)
	{
		// A third argument, such as a part message, selects the pattern that can show it.
		if (args.length > 2)
		{
			return format("partx", args);
		}
		return format("part", args);
	}

	public static String getKickMessage(String[] args)
	{
		if (args.length > 2)
		{
			return format("kickx", args);
		}
		return format("kick", args);
	}

	public static String getModeMessage(String[] args)
	{
		// The sense is reversed from part and kick: three or more args use "mode".
		if (args.length > 2)
		{
			return format("mode", args);
		}
		return format("modex", args);
	}

	public static String getTopicMessage(String[] args)
	{
		return format("topic", args);
	}

	public static String getQuitMessage(String[] args)
	{
		return format("quit", args);
	}

	public static String getNickMessage(String[] args)
	{
		return format("nick", args);
	}

	public static String getKillMessage(String[] args)
	{
		return format("kill", args);
	}

	public static String getInviteMessage(String[] args)
	{
		return format("invite", args);
	}

	public static String getWallopsMessage(String[] args)
	{
		return format("wallops", args);
	}

	public static String getErrorMessage(String[] args)
	{
		return format("error", args);
	}
}
