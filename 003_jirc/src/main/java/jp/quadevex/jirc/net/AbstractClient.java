/*
 * Gives Client implementations shared connection, charset and command behaviour on top of the IRC
 * object that the subclass returns from getIRC(). Connection builds an IRC, registers this object
 * as its message listener and starts it. The later helpers all send through getIRC(), and they
 * convert text with the ENC charset before sending it. Most of them answer a send failure by
 * calling Disconnection().
 */
package jp.quadevex.jirc.net;

import jp.quadevex.jirc.text.IRCMessageFormat;

public abstract class AbstractClient implements Client {
	/**
	 * Charset name used by toENC and encToUNICODE; it can be changed through setENC.
	 */
	private String ENC = "JIS";
	
	public IRC Connection(String server, int port, String nick,
			String user, String pass) throws Exception {
		IRC irc = null;
		try{
			irc = new IRC(server, port, nick, user, pass);
			//自分自身を追加
			irc.addReadMessageListener(this);
			// This must come after addReadMessageListener, because start() calls the client to
			// build the server channel.
			irc.start();
		}catch(Exception e){
			irc = null;
			throw e;
		}
		
		return irc;
	}
	
	public abstract IRC getIRC();
	
	public boolean isConnected() {
		IRC irc = getIRC();
		if(irc == null) return false;
		return irc.isConnected();
	}
	
	public void Disconnection() {
		IRC irc = getIRC();
		
		try{
			if(irc.isConnected()) irc.QUIT();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public void close() {
		IRC irc = getIRC();
		if(irc != null) irc.close();
	}
	
	public final void setENC(String encoding) {
		ENC = encoding;
	}
	
	public final String getENC() {
		return ENC;
	}
	
	public void writeMessage(String channel, String message) throws Exception {
		IRC irc = getIRC();
		
		// A leading slash sends the rest of the text raw, so "/JOIN #a" goes out as "JOIN #a". Any
		// other text is sent as a PRIVMSG to channel, and nothing is sent when channel is null.
		if(message.startsWith("/")){
			message = message.substring(message.indexOf("/") + 1);
			irc.directMessage(toENC(message));
		}else{
			if(channel != null) {
				irc.PRIVMSG(toENC(channel),toENC(message));
				// Echoes the sent text into the channel's own log under our nick.
				String[] args = {irc.getNick(), channel , message};
				irc.getChannel(channel).append(IRCMessageFormat.getPrivmsgMessage(args));
			}
		}
	}

	public String toENC(String string) {
		try{
			// Encodes the text to ENC bytes, then reads those bytes back with the platform default
			// charset. If the charset name is unknown, the input is returned unchanged.
			return new String(string.getBytes(ENC));
		}catch(Exception e){
			e.printStackTrace();
			return string;
		}
	}

	public String encToUNICODE(String string) {
		try{
			// The reverse of toENC: takes the default-charset bytes and decodes them as ENC.
			return new String(string.getBytes(), ENC);
		}catch(Exception e){
			e.printStackTrace();
			return string;
		}
	}

	public final void setJOIN(String channel){
		IRC irc = getIRC();
		
		if(channel != null) {
			try{
				irc.JOIN(toENC(channel));
			}catch(Exception e){
				Disconnection();
			}
		}
	}

	public final void setPART(Channel channel) {
		try{
			channel.getIRC().PART(toENC(channel.toString()));
		}catch(Exception e){
			Disconnection();
		}
	}

	public void setTOPIC(Channel channel, String topic) {
		if(topic != null) {
			try{
				// The channel name is passed unconverted because IRC.TOPIC applies toENC to it
				// itself.
				channel.getIRC().TOPIC(channel.toString(), toENC(topic));
			}catch(Exception e){
				Disconnection();
			}
		}
	}

	public void setNICK(String nick) {
		IRC irc = getIRC();
		
		if(nick != null) {
			try{
				irc.NICK(nick);
			}catch(Exception e){
				Disconnection();
			}
		}
	}
	
	public void setException(Exception e){
		e.printStackTrace();
	}
	
}
