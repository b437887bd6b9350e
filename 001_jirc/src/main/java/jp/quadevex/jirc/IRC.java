/*
 * Runs one IRC server session. The constructor opens the socket through IRCIO and builds the USER
 * parameters, and a Client must be registered with addReadMessageListener before start or
 * setConnected, which both call it. start adds the server channel, makes this object the listener
 * of the IRCIO reader thread, starts that thread, and sends USER then NICK. Each line the reader
 * receives comes back to readMessage, which splits it and dispatches through CommandMap.
 * Three-character commands go to the numeric-reply handler. Channels are kept in a Hashtable keyed
 * by name, and every outgoing helper goes through writeMessage, which appends CRLF.
 */
package jp.quadevex.jirc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class IRC
{
	private boolean connected = false;
	private String nick = null;
	private String user = null;
	private String server = null;
  private IRCIO io = null;
	private Client client = null;
  private CommandMap commandMap = new CommandMap(this);
  private final Hashtable channelList = new Hashtable();

	private final String CRLF = "\r\n";

	/**
	 * With nick "alice", local host "pc1", server "srv" and user "Real", the USER parameters
	 * become "alice pc1 srv :Real".
	 */
	IRC(String server, int port, String nick, String user, String passwd) throws Exception
  {
		String hostname;

		InetAddress inetAddress = null;
		try{
			// If the local host name cannot be resolved, "unknown" is sent in its place.
			inetAddress = InetAddress.getLocalHost();
			hostname = inetAddress.getHostName();
		}
		catch (UnknownHostException e)
		{
			hostname = "unknown";
		}
		finally
		{
			inetAddress = null;
		}

		this.nick = nick;
		this.user = nick + " " + hostname + " " + server + " :" + user;
		this.server = server;

		try
		{
			this.io = new IRCIO(server, port);
		}
		catch (Exception e)
		{
    	this.io = null;
			// io is set to null and the exception rethrown, so a failed connect leaves no IRC
			// object for the caller.
			throw e;
		}
	}

	public boolean isConnected()
	{
		return this.connected;
	}

	/**
	 * Also reports the change to the Client, so the client must already be set.
	 */
	protected void setConnected(boolean b)
	{
		this.connected = b;
		this.client.setConnection(this, b);
	}

	/**
	 * Startup process.
	 */
	public final void start() throws IOException
	{
		/* add ServerChannel */
    this.addChannel(this.client.makeServerChannel(this.server));
		// The server channel is added before the reader thread starts, so it is already listed
		// when the first reply arrives.
		this.io.addReadMessageListener(this);
		this.io.start();
		USER(this.user);
		NICK(this.nick);
	}

	/**
	 * Getting my nickname.
	 */
	public String getNick()
	{
		return this.nick;
	}

	protected void setNick(String s)
	{
		this.nick = s;
	}

	/**
	 * Nicks are compared ignoring case. Our own nick is replaced only when the change is ours, but
	 * the Client is told about every change.
	 */
	protected void changeNick(String oldnick, String newnick)
	{
		if (oldnick.equalsIgnoreCase(this.nick))
		{
			setNick(newnick);
		}
		this.client.changeUser(this, oldnick, newnick);
	}

	protected void removeNick(String nick, String msg)
	{
		// A departure of our own nick is not passed on to the Client.
		if (!nick.equalsIgnoreCase(this.nick))
		{
			this.client.removeUser(this, nick, msg);
		}
	}

	/**
	 * Getting Server name.
	 */
	public String getServer()
	{
		return this.server;
	}

	/**
	 * Getting Client.
	 */
	public Client getClient()
	{
		return this.client;
	}

	/**
	 * Register read message listener.
	 * @param client Client
	 */
	public void addReadMessageListener(Client client)
	{
		// Only stores the client; nothing else is registered here.
		this.client = client;
	}

	/**
	 * Make Channel.
	 * @param channelName
	 */
	public Channel makeChannel(String channelName)
	{
		return this.client.makeChannel(channelName);
	}

	/**
	 * add Channel to ChannelList.
	 * @param channel
	 */
	public void addChannel(Channel channel)
	{
		// A channel with the same name replaces the earlier one. Lookups are exact and
		// case-sensitive, so "#a" and "#A" are separate entries.
		this.channelList.put(channel.getName(), channel);
	}

	/**
	 * remove Channel from ChannelList.
	 * @param channel
	 */
	public void removeChannel(Channel channel)
	{
		this.client.removeChannel(channel);
		this.channelList.remove(channel.getName());
	}

	/**
	 * get Channel object from channelName that is channel name.
	 * @param channelName Channel name.
	 * @return Channel object.
	 *
	 */
	public Channel getChannel(String channelName)
	{
		return (Channel)this.channelList.get(channelName);
	}

	/**
	 * get Channels in this Server.
	 */
	public Enumeration getChannels()
	{
		return this.channelList.elements();
	}

	/**
	 * Read IRC message from buffer.
	 * @param MessageBuffer Message buffer.
	 */
	public void readMessage(String MessageBuffer)
	{
  	// For ":bob!u@h PRIVMSG #c :hi", prefix is ":bob!u@h" with its colon kept, command is
  	// "PRIVMSG", and nextToken(CRLF) returns the rest, " #c :hi", trimmed and decoded. A line with
  	// no token after the command makes nextToken throw NoSuchElementException, which the reader
  	// thread catches as a RuntimeException and answers by disconnecting.
  	StringTokenizer st = new StringTokenizer(MessageBuffer, " ", false);
  	String command, parameter;
		String prefix = "";

		if (MessageBuffer.startsWith(":"))
		{
			prefix = st.nextToken();
		}

    command = st.nextToken();
		parameter = this.client.encToUNICODE(st.nextToken(CRLF).trim());

		// A reply such as "001 alice :Welcome" goes to the numeric handler with command "001" and
		// parameter "alice :Welcome".
		if (command.length() == 3)
		{
			this.commandMap.getCommand("NUMERICREPLY").execute(command, parameter);
		}
		else
		{
			if (prefix.equals(""))
			{
				this.commandMap.getCommand(command).execute(parameter);
			}
			else
			{
				this.commandMap.getCommand(command).execute(prefix, parameter);
			}
		}
	}

	/**
	 * Write message to server.
	 * @param msg Message.
	 */
	public final void writeMessage(String msg) throws IOException
	{
		// IRCIO writes with DataOutputStream.writeBytes, which keeps only the low byte of each
		// char, so text must already be in the server encoding.
		this.io.writeMessage(msg + CRLF);
	}

	public void directMessage(String msg) throws IOException
	{
		writeMessage(msg);
	}

	public void NICK(String nick) throws IOException
	{
		writeMessage("NICK " + nick);
	}

	public void USER(String str) throws IOException
	{
		writeMessage("USER " + str);
	}

	public void PRIVMSG(String target, String msg) throws IOException
	{
		// The colon before msg lets the message contain spaces as one trailing parameter.
		writeMessage("PRIVMSG " + target + ' ' + ':' + msg);
	}

	public void NOTICE(String target, String msg) throws IOException
	{
		writeMessage("NOTICE " + target + ' ' + ':' + msg);
	}

	public void PONG(String str) throws IOException
	{
		writeMessage("PONG " + str);
	}

	public void JOIN(String channel) throws IOException
	{
		writeMessage("JOIN " + channel);
	}

	public void MODE(String str) throws IOException
	{
		writeMessage("MODE " + str);
	}

	protected void protectedMODE(String str) throws IOException
	{
		// Unlike MODE, runs the whole argument through the client's encoder first.
		writeMessage("MODE " + this.client.toENC(str));
	}

	public void PART(String str) throws IOException
	{
		writeMessage("PART " + str);
	}

	public void TOPIC(String channel, String topic) throws IOException
	{
		// Only the channel name is encoded here; the topic is sent as passed in.
		writeMessage("TOPIC " + this.client.toENC(channel) + " :" + topic);
	}

	public void QUIT() throws IOException
	{
		writeMessage("QUIT");
	}
}
