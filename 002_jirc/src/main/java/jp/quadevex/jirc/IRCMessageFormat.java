/*
 * Turns IRC events into display text by looking up a pattern in the IRCMessage resource bundle and
 * filling its {n} placeholders from the given argument array. Each public getter picks a key and
 * delegates to format. The part, kick and mode getters choose between two keys depending on
 * whether more than two arguments were passed.
 */
package jp.quadevex.jirc;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class IRCMessageFormat {
	/**
	 * Loaded once when the class initialises, so a missing bundle prevents the class from loading,
	 * and an unknown key makes format throw MissingResourceException.
	 */
	private static ResourceBundle bundle =
		ResourceBundle.getBundle("jp.quadevex.jirc.IRCMessage");  //$NON-NLS-1$

	/**
	 * Argument i fills placeholder {i}; placeholders beyond the array's length stay as literal
	 * text and extra arguments are ignored.
	 */
	static String format(String key, String[] args) {
		return MessageFormat.format(bundle.getString(key), args);
	}

	public static String getJoinMessage(String[] args) {
		return format("join", args); //$NON-NLS-1$
	}

	public static String getPartMessage(String[] args) {
		// Three or more arguments select partx; one or two select part.
		if (args.length > 2) {
			return format("partx", args);
		} else {
			return format("part", args); //$NON-NLS-1$
		}
	}

	public static String getKickMessage(String[] args) {
		// Same split as part: three or more arguments select kickx.
		if (args.length > 2) {
			return format("kickx", args);
		} else {
			return format("kick", args); //$NON-NLS-1$
		}
	}

	public static String getModeMessage(String[] args) {
		// Here the comparison runs the other way: three or more arguments select mode, fewer
		// select modex.
		if (args.length > 2) {
			return format("mode", args);
		} else {
			return format("modex", args); //$NON-NLS-1$
		}
	}

	public static String getPrivmsgMessage(String[] args) {
		return format("message_to_channel1x", args);
	}

	public static String getPrivmsgFullMessage(String[] args) {
		return format("message_to_channel1", args);
	}

	public static String getNoticeMessage(String[] args) {
		return format("message_to_channel2x", args);
	}

	public static String getNoticeFullMessage(String[] args) {
		return format("message_to_channel2", args);
	}

	public static String getTopicMessage(String[] args) {
		return format("topic", args);
	}

	public static String getQuitMessage(String[] args) {
		return format("quit", args);
	}

	public static String getNickMessage(String[] args) {
		return format("nick", args);
	}

	public static String getKillMessage(String[] args) {
		return format("kill", args);
	}

	public static String getInviteMessage(String[] args) {
		return format("invite", args);
	}

	public static String getWallopsMessage(String[] args) {
		return format("wallops", args);
	}

	public static String getErrorMessage(String[] args) {
		return format("error", args);
	}
}
