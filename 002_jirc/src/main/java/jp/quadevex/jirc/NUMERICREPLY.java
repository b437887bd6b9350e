/*
 * Handles numeric server replies. execute(command, params) parses the number, drops the first word
 * of params and dispatches on the number. Most replies are printed to the server window, reaching
 * both the client view and the Channel. 324 and 332 store a channel's mode and topic, 353 fills a
 * channel's user list and visibility flag, and 433 retries with an underscore-suffixed nick.
 */
package jp.quadevex.jirc;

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
	 * Writes the text both to the client view and into the channel object itself.
	 */
	private final void append(Channel channel, String message) {
		irc.getClient().append(channel, message);
		channel.append(message);
	}

	private final ChannelMode getMode(String channelname) {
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
		int num = Integer.parseInt(command);
		// Drops everything up to the first space, e.g. "a b :c" becomes "b :c"; with no space,
		// indexOf gives -1 and params is kept whole.
		params = params.substring(params.indexOf(' ') + 1);
		StringTokenizer st = new StringTokenizer(params, " ", false); //$NON-NLS-1$
		String channelname = ""; //$NON-NLS-1$
		String mode = ""; //$NON-NLS-1$
		Channel channel = null;
		switch (num) {
			// Reply 4 marks the connection established and then falls through, with no break, to
			// print like replies 1 to 9.
			case 4 :
				irc.setConnected(true);
			case 1 :
			case 2 :
			case 3 :
			case 5 :
			case 6 :
			case 7 :
			case 8 :
			case 9 :
				append(irc.getServer(), command + " " + removeColon(params)); //$NON-NLS-1$
				break;
			case 324 :
				// nextToken with a new delimiter set returns the rest of the line after the
				// channel name, so a mode with arguments is kept whole; trim removes the leading
				// space.
				irc.getChannel(st.nextToken()).setMode(st.nextToken("\r\n").trim());
				break;
			case 332 :
				irc.getChannel(st.nextToken()).setTopic(removeColon(st.nextToken("\r\n").trim()));
				break;
			case 333 :
			case 366 :
				break;
			case 353 :
				// Tokens are a visibility marker, the channel name, then the colon-prefixed name
				// list; = sets public, * private, @ secret, and any other marker leaves the mode
				// unchanged.
				mode = st.nextToken();
				channelname = st.nextToken();
				channel = irc.getChannel(channelname);
				if (mode.equals("=")) {
					channel.getMode().setPublic(true);
				} else if (mode.equals("*")) {
					channel.getMode().setPrivate(true);
				} else if (mode.equals("@")) {
					channel.getMode().setSecret(true);
				}
				String names = removeColon(st.nextToken("\r\n").trim());
				StringTokenizer namest = new StringTokenizer(names, " ", false);
				while (namest.hasMoreTokens()) {
					// Names are added as they arrive, with any @ or + prefix still attached.
					channel.addUser(namest.nextToken());
				}
				append(channelname, names);
				break;
			case 375 :
			case 376 :
				append(irc.getServer(), command + " " + removeColon(params)); //$NON-NLS-1$
				break;
			case 433 :
				// The first remaining token gets one underscore appended, e.g. "abc" becomes
				// "abc_", and is both stored and sent as the new nick.
				String newNick = st.nextToken() + "_";
				irc.setNick(newNick);
				try {
					irc.NICK(newNick);
				} catch (IOException e) {
					// A send failure is only printed; the nick set locally stays.
					e.printStackTrace();
				}
				break;
			default :
				append(irc.getServer(), command + " " + removeColon(params)); //$NON-NLS-1$
				break;
		}
	}
}
