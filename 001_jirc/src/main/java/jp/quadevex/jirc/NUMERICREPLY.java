/*
 * Handles the three-digit server replies that IRC.readMessage dispatches here. The reply code is
 * parsed to an int, the first word of the parameters (our nick) is dropped, and the remainder is
 * tokenised. Most replies are shown in the server channel. Channel mode, topic and names replies
 * update the matching Channel. A nick-in-use reply resends NICK with "_" appended. The
 * single-argument execute does nothing.
 */
package jp.quadevex.jirc;

import java.io.IOException;
import java.util.StringTokenizer;

class NUMERICREPLY implements Command
{
	private final IRC irc;

	public NUMERICREPLY(IRC irc)
  {
		this.irc = irc;
  }

	private final void append(String channelname, String text)
	{
		// The channel must be in IRC's list; otherwise getChannel returns null and this call
		// throws a NullPointerException.
		this.irc.getChannel(channelname).append(text);
	}

	private final ChannelMode getMode(String channelname)
	{
		return this.irc.getChannel(channelname).getMode();
	}

	String removeColon(String str)
	{
		return CommandMap.removeColon(str);
	}

	String getNick(String str)
	{
		return CommandMap.getNick(str);
	}

  public void execute(String msg)
  {
  }

  public void execute(String command, String param)
  {
		// For command "332" and param "alice #c :hello", str becomes "#c :hello". If param has no
		// space, indexOf gives -1 and str is the whole param.
		final int replynum = Integer.parseInt(command);
		String str = param.substring(param.indexOf(' ') + 1);
  	final StringTokenizer st = new StringTokenizer(str, " ", false);
		String tmpStr = "";
		String channelname = "";
		String mode = "";

		Channel channel = null;

		switch (replynum)
		{
			// Reply 4 also marks the session connected, which in turn notifies the Client, and is
			// then shown like replies 1 to 9.
			case 4: /* RPL_MYINFO */
						this.irc.setConnected(true);
						// we have no break intentionally.
			case 1: /* RPL_WELCOME */
			case 2: /* RPL_YOURHOST */
			case 3: /* RPL_CREATED */
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
							append(this.irc.getServer(), command + " " + removeColon(str));
							break;
  		case 324: /* RPL_CHANNELMODEIS */
							/* <channel> <mode> <mode params> */
							channelname = st.nextToken();
							// For "#c +nt", channelname is "#c" and mode is "+nt", including any
							// mode parameters after it.
							mode = st.nextToken("\r\n").trim();
							this.irc.getChannel(channelname).setMode(mode);
							break;
			case 332: /* RPL_TOPIC*/
							/* <channel> :<topic> */
							channelname = st.nextToken();
							tmpStr = st.nextToken("\r\n").trim();
							// For "#c :hello world", tmpStr is ":hello world" and the topic set is
							// "hello world".
							this.irc.getChannel(channelname).setTopic(removeColon(tmpStr));
							break;
			// Reply 333 is ignored.
			case 333:
							break;
  		case 353: /* RPL_NAMREPLY*/
							/*
							 * [(=|*|@) <channel>] :
							 * [[@|+]<nick> [[@|+]<nick> [...]]]
							 */
							mode = st.nextToken();
							channelname = st.nextToken();
							// Null if we hold no channel by this name; the reply is then shown in the
							// server channel.
							channel = this.irc.getChannel(channelname);
							if (channel == null)
							{
								append(this.irc.getServer(), command + " " + removeColon(str));
								break;
							}

							// "=" marks the channel public, "*" private and "@" secret; any other
							// symbol changes no mode.
							if (mode.equals("="))
							{
								channel.getMode().setPublic(true);
							}
							else if (mode.equals("*"))
							{
								channel.getMode().setPrivate(true);
							}
							else if (mode.equals("@"))
							{
								channel.getMode().setSecret(true);
							}

							// For ":@alice +bob carol", each of "@alice", "+bob" and "carol" is
							// added with its @ or + prefix kept, and the list is also shown in the
							// channel.
							str = removeColon(st.nextToken("\r\n").trim());
							final StringTokenizer mtk = new StringTokenizer(str, " ", false);

							while (mtk.hasMoreTokens())
		  				{
								channel.addUser(mtk.nextToken());
							}

							append(channelname, str);
							break;
  		case 366: /* RPL_ENDOFNAMES */
							break;
  		case 375: /* RPL_MOTDSTART */
  		case 376: /* RPL_ENDOFMOTD */
							append(this.irc.getServer(), command + " " + removeColon(str));
							break;
			case 433: /* ERR_NICKNAMEINUSE */
							/* <nick> :Nickname is already in use */
							tmpStr = st.nextToken() + "_";
							// The rejected nick is the first token, so "alice" is retried as
							// "alice_". Each further rejection adds another "_".
							try {
								this.irc.NICK(tmpStr);
								// Our nick changes only once the new one has been sent.
								this.irc.setNick(tmpStr);
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							break;
			// Any reply code without its own case is shown in the server channel with the code in
			// front.
			default: /* other numeric */
							append(this.irc.getServer(), command + " " + removeColon(str));
							break;
		}
  }
}
