/*
 * Dispatches parsed server lines to per-command handlers, which update the owning IRC's channels
 * and notify its client. IRC.readMessage looks up a handler by command name. It calls
 * execute(prefix, params) when the line had a prefix and execute(params) otherwise. Each handler
 * overrides only the form it expects, so the other form does nothing. Handlers read the leading
 * space-separated words of params, then switch the delimiter to CRLF to take the rest of the line
 * as one trailing text, whose leading colon removeColon strips.
 */
package jp.quadevex.jirc.net;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jp.quadevex.jirc.text.IRCMessageFormat;

class CommandMap {
	/**
	 * Reply text sent for a CTCP VERSION request.
	 */
	private String CTCP_VERSION = "jIRC version 0.1";
	
	private IRC irc;
	private Hashtable commandList;
	
	public CommandMap(IRC irc) {
		commandList = new Hashtable();
		this.irc = irc;
		//コマンドの追加
		commandList.put("KILL", new KILL());
		commandList.put("PING", new PING());
		commandList.put("NICK", new NICK());
		commandList.put("JOIN", new JOIN());
		commandList.put("PART", new PART());
		commandList.put("MODE", new MODE());
		commandList.put("QUIT", new QUIT());
		commandList.put("KICK", new KICK());
		commandList.put("ERROR", new ERROR());
		commandList.put("TOPIC", new TOPIC());
		commandList.put("NOTICE", new NOTICE());
		commandList.put("INVITE", new INVITE());
		commandList.put("PRIVMSG", new PRIVMSG());
		commandList.put("WALLOPS", new WALLOPS());
		commandList.put("NUMERICREPLY", new NUMERICREPLY(irc));
	}
	
	/**
	 * Returns null for a name with no handler, and readMessage then ignores that line.
	 */
	public Command getCommand(String commandName) {
		return (Command)commandList.get(commandName);
	}
	
	private abstract class AbstractCommand implements Command {
		/**
		 * These no-op defaults mean a handler silently ignores whichever call form it does not
		 * override.
		 */
		public void execute(String prefix, String params) {}
		public void execute(String params) {}
	}

	private class QUIT extends AbstractCommand {
		public void execute(String prefix, String params) {
			String nick = getNick(prefix);
			// If we are the one quitting, the connection ends. Another user's quit removes that
			// nick, passing along the quit text.
			if(nick.equalsIgnoreCase(irc.getNick())){
				irc.close();
			}else{
				irc.removeNick(nick, removeColon(params));
			}
		}
	}
	
	private class INVITE extends AbstractCommand {
		public void execute(String prefix, String params) {
			String nick = getNick(prefix);
			
			StringTokenizer st = new StringTokenizer(params," ",false);
			String target = st.nextToken();
			// The channel is the rest of the line after the target, so "bob :#chan" gives target
			// "bob" and channel "#chan".
			String channel = removeColon(st.nextToken(CRLF).trim());
			
			String[] args = {nick,target,channel};
			irc.getChannel(irc.getServer()).append(IRCMessageFormat.getInviteMessage(args));
		}
	}
	
	private class WALLOPS extends AbstractCommand {
		public void execute(String prefix, String params) {
			String[] args = {prefix,removeColon(params)};
			irc.getChannel(irc.getServer()).append(IRCMessageFormat.getWallopsMessage(args));
		}
	}
	
	private class KILL extends AbstractCommand {
		public void execute(String prefix, String params) {
			String nick = getNick(prefix);
			StringTokenizer st = new StringTokenizer(params," ",false);
			String channelName = st.nextToken();
			String message = removeColon(st.nextToken(CRLF).trim());
			String[] args = {nick,channelName,message};
			irc.getChannel(irc.getServer()).append(IRCMessageFormat.getKillMessage(args));
			// A kill is shown in the server channel and then always ends the connection.
			irc.close();
		}
	}
	
	private class ERROR extends AbstractCommand {
		/**
		 * Only ERROR lines without a prefix reach this method; the text is shown in the server
		 * channel and the connection is closed.
		 */
		public void execute(String params){
			irc.getChannel(irc.getServer()).append(removeColon(params));
			irc.close();
		}
	}
	
	private class PING extends AbstractCommand {
		/**
		 * Replies with the same params. A send failure closes the connection. Only PING lines
		 * without a prefix get an answer.
		 */
		public void execute(String params){
			try{
				irc.PONG(params);
			}catch(IOException e){
				irc.close();
			}
		}
	}
	
	private class NICK extends AbstractCommand {
		public void execute(String prefix, String params){
			String oldNick = getNick(prefix);
			String newNick = removeColon(params);
			irc.changeNick(oldNick, newNick);
		}
	}
	
	private class JOIN extends AbstractCommand {
		public void execute(String prefix, String params){
			String nick = getNick(prefix);
			String channelName = removeColon(params);
			
			// Our own join creates the channel and asks the server for its mode. Other users'
			// joins are announced and added to the user list. Joins to channels we do not know are
			// ignored.
			if(nick.equals(irc.getNick())){
				irc.makeChannel(channelName);
				
				try{
					irc.protectedMODE(channelName);
				}catch(IOException e){
					e.printStackTrace();
				}
				
			}else{
				Channel channel = irc.getChannel(channelName);
				if(channel == null) return;
				String[] args = {nick,channelName};
				channel.append(IRCMessageFormat.getJoinMessage(args));
				channel.addUser(nick);
			}
		}
	}
	
	private class PART extends AbstractCommand {
		public void execute(String prefix, String params){
			String nick = getNick(prefix);
			StringTokenizer st = new StringTokenizer(params," ",false);
			String channelName = st.nextToken();
			// The reason may be left out: "PART #c" gives an empty one.
			String message = st.hasMoreTokens() ? removeColon(st.nextToken(CRLF).trim()) : "";
			
			Channel channel = irc.getChannel(channelName);
			if(channel == null) return;
			// When we are the one leaving, the channel is removed and the notice goes to the
			// server channel instead.
			if(nick.equalsIgnoreCase(irc.getNick())){
				irc.removeChannel(channel);
				channel = irc.getChannel(irc.getServer());
			}else{
				channel.removeUser(nick);
			}
			String[] args = {nick,channelName,message};
			channel.append(IRCMessageFormat.getPartMessage(args));
		}
	}
	
	private class TOPIC extends AbstractCommand {
		public void execute(String prefix, String params){
			StringTokenizer st = new StringTokenizer(params," ",false);
			String channelname = st.nextToken();
			String topic = removeColon(st.nextToken(CRLF).trim());
			Channel channel = irc.getChannel(channelname);
			if(channel == null) return;
			// The channel stores the new topic before the change is announced in it.
			channel.setTopic(topic);
			String[] args = {getNick(prefix),channelname,topic};
			channel.append(IRCMessageFormat.getTopicMessage(args));
		}
	}
	
	private class MODE extends AbstractCommand {
		public void execute(String prefix, String params){
			StringTokenizer st = new StringTokenizer(params," ",false);
			String channelname = st.nextToken();
			String mode = st.nextToken(CRLF).trim();
			
			// A target equal to our nick is a user mode: it is shown in the server channel and
			// handed to the client. Any other target updates a known channel's mode, together with
			// the setter's nick.
			if(channelname.equalsIgnoreCase(irc.getNick())){
				String[] args = {channelname,mode};
				String message = IRCMessageFormat.getModeMessage(args);
				Channel serverChannel = irc.getChannel(irc.getServer());
				serverChannel.append(message);
				irc.getClient().append(serverChannel, message);
			} else {
				Channel channel = irc.getChannel(channelname);
				if(channel != null)
					channel.setMode(getNick(prefix), mode);
			}
		}
	}
	
	private class KICK extends AbstractCommand {
		public void execute(String prefix, String params){
			String nick = getNick(prefix);
			StringTokenizer st = new StringTokenizer(params," ",false);
			String channelName = st.nextToken();
			String target = st.nextToken();
			String message = removeColon(st.nextToken(CRLF).trim());
			
			Channel channel = irc.getChannel(channelName);
			if(channel == null) return;
			// When we are the one kicked, the channel is removed and the notice goes to the server
			// channel instead.
			if(target.equalsIgnoreCase(irc.getNick())){
				irc.removeChannel(channel);
				channel = irc.getChannel(irc.getServer());
			}else{
				channel.removeUser(target);
			}
			String[] args = {nick,channelName,target,message};
			channel.append(IRCMessageFormat.getKickMessage(args));
		}
	}
	
	private class NOTICE extends AbstractCommand {
		public void execute(String prefix, String params){
			String nick = getNick(prefix);
			StringTokenizer st = new StringTokenizer(params," ",false);
			String channelname = st.nextToken();
			String message = removeColon(st.nextToken(CRLF).trim());
			// A message to a channel we are in goes to that channel. Otherwise it goes to a
			// private channel named after the sender, which is reused or created.
			Channel channel = getChannelOrPriv(channelname,nick);
			String[] args = {nick,channelname,message};
			channel.append(IRCMessageFormat.getNoticeMessage(args));
			// The channel gets the short form of the message and the client gets the full form.
			irc.getClient().append(channel, IRCMessageFormat.getNoticeFullMessage(args));
		}
	}
	
	public class PRIVMSG extends AbstractCommand {
		public void execute(String prefix, String params){
			String nick = getNick(prefix);
			StringTokenizer st = new StringTokenizer(params," ",false);
			String channelname = st.nextToken();
			String message = removeColon(st.nextToken(CRLF).trim());
			
			// Text starting with 0x01 is a CTCP request; it is answered and produces no channel
			// output.
			if(message.length() > 0 && message.charAt(0) == 0x01 ){
				int j = 0;
				//コントロールキャラクターの可能性
				for(int i = 2; i < message.length(); i++){
					if(message.charAt(i) == 0x01 ) j = i;
				}
				
				if(j == 0) j = message.length();
				
				ctcp(nick,message.substring(1,j));
				return;
			}
			
			Channel channel = getChannelOrPriv(channelname,nick);
			String[] args = {nick,channelname,message};
			channel.append(IRCMessageFormat.getPrivmsgMessage(args));
			irc.getClient().append(channel, IRCMessageFormat.getPrivmsgFullMessage(args));
		}
		
		private void ctcp(String nick,String value) {
			try{
				String reply = null;
				// PING is answered with the request unchanged and the others with their own word in
				// front: VERSION with CTCP_VERSION, TIME with the current local date and time, and
				// CLIENTINFO with the supported list.
				if(value.startsWith("PING")){
					reply = value;
				}else if(value.startsWith("VERSION")){
					reply = "VERSION "+CTCP_VERSION;
				}else if(value.startsWith("TIME")){
					DateFormat date = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG);
					reply = "TIME "+date.format(new Date());
				}else if(value.startsWith("CLIENTINFO")){
					reply = "CLIENTINFO PING TIME VERSION";
				}
				
				//未対応のCTCPには応答しない
				if(reply != null) irc.NOTICE(nick,(char)0x01 + reply + (char)0x01);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Looks up channelname first, then a private channel named nick. If neither exists, it creates
	 * one through irc.makeChannel.
	 */
	Channel getChannelOrPriv(String channelname,String nick) {
		Channel channel = irc.getChannel(channelname);
		if(channel == null){
			channel = irc.getChannel(nick);
			if(channel == null) channel = irc.makeChannel(nick);
		}
		return channel;
	}
	
	static String removeColon(String string) {
		// Strips only a colon at index 0: ":hi there" becomes "hi there", while "a:b" is
		// unchanged.
		if(string.indexOf(':') != 0) return string;
		return string.substring(string.indexOf(':') + 1);
	}
	
	static String getNick(String prefix) {
		// For ":nick!user@host" the '!' is at index 5; once the colon is removed, substring(0, 4)
		// gives "nick". The index is taken before the colon is removed, so the prefix is expected
		// to start with one. A prefix without '!', such as a server name, comes back unchanged,
		// colon included.
		int i = prefix.indexOf('!');
		if(i > 0) prefix = removeColon(prefix).substring(0, i -1);
		return prefix;
	}
}
