/*
 * Dispatch table for server messages. IRC.readMessage looks up a handler by command word, or by
 * "NUMERICREPLY" for any three-character command. It calls execute with only the parameters when
 * the line has no prefix, and with prefix and parameters otherwise. Each handler tokenizes the
 * parameters, updates IRC state (channels, own nick, connection) and appends formatted text to the
 * matching Channel, the server channel or a private channel. A missing token throws
 * NoSuchElementException, which readMessage catches, so the whole line is ignored.
 */
package jp.quadevex.jirc;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

class CommandMap {
	
	// CTCP VERSION 返答
	private String CTCP_VERSION = "jIRC version 0.1";

	private IRC irc;
	
    /**
     * Keys are exact uppercase command words; Hashtable lookup is case-sensitive, so "privmsg"
     * finds no handler.
     */
    private Hashtable commandList = new Hashtable();
    public CommandMap(IRC irc){
    	this.irc = irc;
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
     * Returns null for an unregistered command; readMessage checks for null before calling.
     */
    public Command getCommand(String command){
        return (Command)commandList.get(command);
    }
	
	/**
	 * 指定したチャンネルを取得する。
     * チャンネルが存在しないとき（ユーザ宛てのメッセージなど）は
     * ユーザのチャンネルを取得し、それも存在しないときは生成して
     * レスポンスの表示用に使うようにしました。
     * 
	 * メッセージ受信用。
	 * @param name チャンネル名
	 * @param nick ユーザ
	 */
	Channel getChannelOrPriv(String name, String nick) {
		// When bob sends a PRIVMSG to our nick, no channel has that name, so bob's private channel
		// is used, or created and registered if it is absent.
		Channel c;
		if((c = irc.getChannel(name)) == null){
			if((c = irc.getChannel(nick)) == null){
				c = irc.makeChannel(nick);
			}
		}
		return c;
	}
	
	/**
	 * パラメーターから余分なコロンを取り除きます。
	 * @param param パラメーター
	 * @return 余分なコロンが取り除かれたもの
	 */
	static String removeColon(String param){
		// Only a leading colon is removed: ":hi :x" becomes "hi :x", and "a:b" is returned
		// unchanged.
		if(param.indexOf(':') != 0){
			return param;
		}
		return param.substring(param.indexOf(':')+1);
	}
	
	/**
	 * prefixからNICKを取り出します。
	 * prefixが:NICK!user@hostのフォマットであることを前提としています。
	 * @param prefix
	 * @return NICK
	 */
	static String getNick(String prefix){
		
		// The cut index is one less to account for the colon that removeColon drops. For
		// ":bob!u@h", '!' is at 4, the stripped text is "bob!u@h", and substring(0, 3) gives
		// "bob". A prefix without '!', such as a server name, is returned as is, colon included.
		int index = prefix.indexOf('!');
		if(index > 0){
			prefix = removeColon(prefix).substring(0, index-1);
		}
		return prefix;
	}
	
	private abstract class AbstractCommand implements Command{
		/**
		 * Empty bodies let each handler override only the call form it uses; a call in the other
		 * form does nothing.
		 */
		public void execute(String param) {}
		public void execute(String prefix, String param) {}
	}

	private class QUIT extends AbstractCommand {
		public void execute(String prefix, String param){
			String nick = getNick(prefix);
			// Our own QUIT closes the connection; other users are removed with their quit message.
			if(nick.equalsIgnoreCase(irc.getNick())){
				irc.close();
			}else{
				irc.removeNick(nick, removeColon(param));
			}
		}
	}
    
    
    private class INVITE extends AbstractCommand{
       	public void execute(String prefix, String param){
       		String nick = getNick(prefix);
       		// For "me :#chan", user is "me" and channel is "#chan". Switching the delimiter to
       		// "\r\n" makes the rest of the line one token.
       		StringTokenizer stk = new StringTokenizer(param, " ", false);
       		String user = stk.nextToken();
       		String channel = removeColon(stk.nextToken("\r\n").trim());
       		String[] arg = {nick, user, channel};
       		irc.getChannel(irc.getServer()).append(IRCMessageFormat.getInviteMessage(arg));
       	}
    }
    
    
    private class WALLOPS extends AbstractCommand{
       	public void execute(String prefix, String param){
       		// The whole prefix is shown, not just a nick.
       		String[] arg = {prefix, removeColon(param)};
       		irc.getChannel(irc.getServer()).append(IRCMessageFormat.getWallopsMessage(arg));
       	}
    }
    
    private class KILL extends AbstractCommand{
       	public void execute(String prefix, String param){
       		String nick = getNick(prefix);
       		StringTokenizer stk = new StringTokenizer(param, " ", false);
       		String channel = stk.nextToken();
       		String msg = removeColon(stk.nextToken("\r\n").trim());
       		String[] arg = {nick, channel, msg};
       		irc.getChannel(irc.getServer()).append(IRCMessageFormat.getKillMessage(arg));
       		// The message is shown in the server channel before the connection closes.
       		irc.close();
       	}
    }
    
    private class ERROR extends AbstractCommand{
       	/**
       	 * Only the no-prefix form is handled; the text is shown, then the connection closes.
       	 */
       	public void execute(String param){
       		irc.getChannel(irc.getServer()).append(removeColon(param));
       		irc.close();
       	}
    }

    private class PING extends AbstractCommand{
    	public void execute(String param){
    		try {
				// The parameter is echoed unchanged, so "PING :abc" is answered with "PONG :abc".
				// A failed send closes the connection.
				irc.PONG(param);
			} catch (IOException e) {
				irc.close();
			}
    	}
    }
    
    private class NICK extends AbstractCommand{
    	public void execute(String prefix, String param){
    		String curNick = getNick(prefix);
			// changeNick updates our stored nick when it matches, then lets the client update its
			// user lists.
			String newNick = removeColon(param);
			irc.changeNick(curNick, newNick);
    	}
    }
    
    private class JOIN extends AbstractCommand{
    	public void execute(String prefix, String param){
			String nick = getNick(prefix);
			String channel = removeColon(param);
			// Our own JOIN creates and registers the channel, then sends a MODE query for it.
			// Another user's JOIN is shown and added to the user list only if we already have that
			// channel.
			if(nick.equals(irc.getNick())){
				irc.makeChannel(channel);
				try {
					irc.protectedMODE(channel);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				Channel c = irc.getChannel(channel);
				if(c == null){
					return;
				}
				String[] arg = {nick, channel};
				c.append(IRCMessageFormat.getJoinMessage(arg));
				c.addUser(nick);
			}
    	}
    }
    
    private class PART extends AbstractCommand{
       	public void execute(String prefix, String param){
       		String nick = getNick(prefix);
       		StringTokenizer stk = new StringTokenizer(param, " ", false);
			String channelname = stk.nextToken();
			// 理由のないPARTは空の理由とする
			String msg = stk.hasMoreTokens() ? removeColon(stk.nextToken("\r\n").trim()) : "";
			Channel c = irc.getChannel(channelname);
			if(c == null){
				return;
			}
			// When we part, the channel is removed and the notice goes to the server channel
			// instead.
			if(nick.equalsIgnoreCase(irc.getNick())){
				irc.removeChannel(c);
				c = irc.getChannel(irc.getServer());
			}else{
				c.removeUser(nick);
			}
			String[] arg = {nick, channelname, msg};
       		c.append(IRCMessageFormat.getPartMessage(arg));
       	}
    }
    
    private class TOPIC extends AbstractCommand{
       	public void execute(String prefix, String param){
       		StringTokenizer stk = new StringTokenizer(param, " ", false);
			String channelname = stk.nextToken();
			// The topic is stored through setTopic before the change is shown.
			String msg = removeColon(stk.nextToken("\r\n").trim());
			Channel c = irc.getChannel(channelname);
			if(c == null){
				return;
			}
			c.setTopic(msg);
       		String[] arg = {getNick(prefix), channelname, msg};
       		c.append(IRCMessageFormat.getTopicMessage(arg));
       	}
    }
    
    private class MODE extends AbstractCommand{
       	public void execute(String prefix, String param){
       		StringTokenizer stk = new StringTokenizer(param, " ", false);
			String channelname = stk.nextToken();
       		String mode = stk.nextToken("\r\n").trim();
       		Channel c;

       		// A mode on our own nick is shown in the server channel and also passed to the
       		// client's append. Channel modes go to that channel's setMode with the setter's nick;
       		// modes for unknown channels are ignored.
       		if(channelname.equalsIgnoreCase(irc.getNick())){
       			String[] arg = {channelname, mode};
       			String curMode = IRCMessageFormat.getModeMessage(arg);
       			c = irc.getChannel(irc.getServer());
       			c.append(curMode);
       			irc.getClient().append(c, curMode);
       		}else if((c = irc.getChannel(channelname)) != null){
       			c.setMode(getNick(prefix), mode);
       		}
       	}
    }
    
    private class KICK extends AbstractCommand{
        public void execute(String prefix, String param){
			String nick = getNick(prefix);
			StringTokenizer stk = new StringTokenizer(param, " ", false);
			String channelname = stk.nextToken();
			// KICKされたニックネーム
			String target = stk.nextToken();
			String msg = removeColon(stk.nextToken("\r\n").trim());
			Channel c = irc.getChannel(channelname);
			if(c == null){
				return;
			}
			// If we are the one kicked, the channel is removed and the kick is reported in the
			// server channel.
			if(target.equalsIgnoreCase(irc.getNick())){
				irc.removeChannel(c);
				c = irc.getChannel(irc.getServer());
			}else{
				c.removeUser(target);
			}
       		String[] arg = {nick, channelname, target, msg};
			c.append(IRCMessageFormat.getKickMessage(arg));
		}
    }

    
    private class NOTICE extends AbstractCommand{
       	public void execute(String prefix, String param){
       		String nick = getNick(prefix);
       		StringTokenizer stk = new StringTokenizer(param, " ", false);
			String channelname = stk.nextToken();
			String msg = removeColon(stk.nextToken("\r\n").trim());
			// The short form goes to the view; the full form goes to the client's append callback.
			Channel c = getChannelOrPriv(channelname, nick);
			String[] arg = {nick, channelname, msg};
       		c.append(IRCMessageFormat.getNoticeMessage(arg));
       		irc.getClient().append(c, IRCMessageFormat.getNoticeFullMessage(arg));
       	}
    }
    
    public class PRIVMSG extends AbstractCommand{
       	public void execute(String prefix, String param){
       		String nick = getNick(prefix);
       		StringTokenizer stk = new StringTokenizer(param, " ", false);
			String channelname = stk.nextToken();
			String msg = removeColon(stk.nextToken("\r\n").trim());

			if(msg.length() > 0 && msg.charAt(0) == 0x01){
				// CTCP: 最後の 0x01 までを取り出す
				int lastChar = 0;
				for(int i=2; i<msg.length(); i++){
					if(msg.charAt(i) == 0x01){
						lastChar = i;
					}
				}
				if(lastChar == 0){
					lastChar = msg.length();
				}
				ctcp(nick, msg.substring(1, lastChar));
			}else{
				Channel c = getChannelOrPriv(channelname, nick);
				String[] arg = {nick, channelname, msg};
				c.append(IRCMessageFormat.getPrivmsgMessage(arg));
				irc.getClient().append(c, IRCMessageFormat.getPrivmsgFullMessage(arg));
			}
       	}

		private void ctcp(String nick, String value) {
			try {
				String reply = null;
				// Matched by prefix. PING sends back the whole value, such as "PING 123". TIME
				// uses the default locale's long date-time format. Unknown queries get no reply.
				if(value.startsWith("PING")){
					reply = value;
				}else if(value.startsWith("VERSION")){
					reply = CTCP_VERSION;
				}else if(value.startsWith("TIME")){
					DateFormat date = DateFormat.getDateTimeInstance
						(DateFormat.LONG, DateFormat.LONG);
					reply = "TIME "+date.format(new Date());
				}else if(value.startsWith("CLIENTINFO")){
					reply = "CLIENTINFO PING TIME VERSION";
				}
				if(reply != null){
					// The reply goes to the sender as a NOTICE wrapped in 0x01 characters.
					irc.NOTICE(nick, '\1'+reply+'\1');
				}
			} catch (Exception e) {
				e.printStackTrace();
			}				
		}
    }
}
