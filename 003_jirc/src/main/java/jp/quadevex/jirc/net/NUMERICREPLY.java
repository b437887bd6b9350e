/*
 * Handles numeric server replies. execute parses the code, drops the first word of params (the
 * reply's target), and splits the rest on spaces. Most codes are echoed to the server pane with
 * the code in front. Some codes instead update channel mode, topic or user list, and 433 retries
 * the nickname with "_" appended. Each shown line goes through append, which writes it to both the
 * client view and the channel's own log.
 */
package jp.quadevex.jirc.net;

import java.io.IOException;
import java.util.StringTokenizer;

class NUMERICREPLY implements Command {

    private final IRC irc;
    
    public NUMERICREPLY(IRC irc) {
	this.irc = irc;
    }
    private final void append(String channelname, String message) {
	append(irc.getChannel(channelname), message);
    }
    /**
     * The same text is given to the client display and to the channel, so both hold it.
     */
    private final void append(Channel channel, String message) {
	irc.getClient().append(channel, message);
	channel.append(message);
    }
    private final ChannelMode getMode(String channelname){
	return irc.getChannel(channelname).getMode();
    }

    String removeColon(String text) {
	return CommandMap.removeColon(text);
    }

    String getNick(String prefix) {
	return CommandMap.getNick(prefix);
    }

    public void execute(String params) {
    }

    public void execute(String command, String params) {
	// A non-numeric command makes parseInt throw NumberFormatException before any reply is
	// handled.
	int num = Integer.parseInt(command);
	// Example: "nick #chan :Hello world" becomes "#chan :Hello world".
	params = params.substring(params.indexOf(' ') + 1);
	StringTokenizer st = new StringTokenizer(params, " ", false);
	String channelname = "";
	String mode = "";
	Channel channel = null;
	switch (num) {
	   default:
	       append(irc.getServer(),
		      command + " " + removeColon(params));
	       break;
	    
	    // Marks the connection as registered, then falls through so the reply is still echoed like
	    // codes 1 to 9.
	    case 4: // RPL_MYINFO
		irc.setConnected(true);
		// falls through to show the reply
	    case 1:
	    case 2: // RPL_YOURHOST
	    case 3: 
	    case 5:
	    case 6: // RPL_MAP
	    case 7:
	    case 8:
	    case 9:
		append(irc.getServer(), command + " " +
		       removeColon(params));
		break;
	    case 333:
		// Topic set by
		break;
	    case 311: // RPL_WHOISUSER
	    case 312: // RPL_WHOISSERVER
	    case 317: // RPL_WHOISIDLE
	    case 319: // RPL_WHOISCHANNELS
	    case 318: // RPL_ENDOFWHOIS
	    case 315: // RPL_ENDOFWHO
		// Example: "bob ~u host * :Bob" skips "bob" and shows "311 ~u host * Bob".
		st.nextToken(); // skip nickname
		append(irc.getServer(), command + " " +
		       removeColon(st.nextToken(CRLF).trim()));
		break;
	    case 324: // RPL_CHANNELMODEIS
		channel = irc.getChannel(st.nextToken());
		if (channel != null) {
		    // Passing CRLF as the delimiter returns the rest of the line as one token, so a mode
		    // with arguments is kept whole.
		    channel.setMode(st.nextToken(CRLF).trim());
		}
		break;
	    case 332: // RPL_TOPIC
		channel = irc.getChannel(st.nextToken());
		if (channel != null) {
		    channel.setTopic(removeColon(st.nextToken(CRLF).trim()));
		}
		break;
	    case 366:
		break;
	    case 353:
		// Example: "= #chan :@op user" marks #chan public, adds "@op" and "user" as users, and
		// shows "@op user" in #chan.
		mode = st.nextToken(); // "=" public, "*" private, "@" secret
		channelname = st.nextToken(); // &Channel etc
		channel = irc.getChannel(channelname);
		String names = removeColon(st.nextToken(CRLF).trim());
		if (channel != null) {
		    if (mode.equals("=")) {
			channel.getMode().setPublic(true);
		    } else if (mode.equals("*")) {
			channel.getMode().setPrivate(true);
		    } else if (mode.equals("@")) {
			channel.getMode().setSecret(true);
		    }
		    StringTokenizer namest = new StringTokenizer(names, " ", false);
		    while (namest.hasMoreTokens()) {
			channel.addUser(namest.nextToken());
		    }
		} else {
		    // For a channel that is not known, the names are shown on the server pane with the
		    // code in front.
		    channelname = irc.getServer();
		    names = command + " " + names;
		}
	        append(channelname, names);
		break;
	    case 403:
		channelname = st.nextToken();
		channel = irc.getChannel(channelname);
		if (channel != null) {
		    // A 403 for a channel that is still known removes that channel, and nothing is shown.
		    irc.removeChannel(channel);
		} else {
		    append(irc.getServer(), command + " " +
			   removeColon(params));
		}
		break;
	    case 376: // RPL_ENDOFMOTD
	    case 375: // RPL_MOTDSTART
		append(irc.getServer(),
		       command + " " + removeColon(params));
		break;
	    case 433: // ERR_NICKNAMEINUSE
		// The first token is the nickname that was turned down: "bob" becomes "bob_". If that is
		// also rejected, another underscore is added.
		String newNick = st.nextToken() + "_";
		irc.setNick(newNick);
		try {
		    irc.NICK(newNick);
		} catch (IOException e) {
		    e.printStackTrace();
		}
		break;
	}
    }
}
