/*
 * Builds display text for IRC events from patterns in the IRCMessage resource bundle, using
 * MessageFormat to fill the placeholders from the given argument array. Each public getter only
 * chooses a bundle key. The part, kick and mode getters choose between two keys by how many
 * arguments there are.
 */
package jp.quadevex.jirc.text;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class IRCMessageFormat {

    /**
     * Loaded once when the class initialises; if the bundle is missing, initialisation fails. A
     * key that is missing from it makes getString throw MissingResourceException.
     */
    private static ResourceBundle bundle =
	ResourceBundle.getBundle("jp.quadevex.jirc.text.IRCMessage");
    
    static String format(String key, String[] args) {
	return MessageFormat.format(bundle.getString(key), args);	
    }

    public static String getJoinMessage(String[] args) {
	return format("join", args);
    }
    public static String getPartMessage(String[] args) {
	// Three or more arguments select "partx"; one or two select "part".
	if (args.length > 2) {
	    return format("partx", args);
	}
	return format("part", args);
    }
    public static String getKickMessage(String[] args) {
	if (args.length > 2) {
	    return format("kickx", args);
	}
	return format("kick", args);
    }
    public static String getModeMessage(String[] args) {
	// Unlike part and kick, more than two arguments select "mode" here, and two or fewer select
	// "modex".
	if (args.length > 2) {
	    return format("mode", args);
	}
	return format("modex", args);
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
