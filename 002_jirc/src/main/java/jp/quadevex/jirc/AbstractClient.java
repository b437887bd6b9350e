/*
 * Holds one IRC connection per client and sends commands through it. Connection builds the IRC
 * object, registers this client as its listener and starts it. The send helpers convert text
 * through the ENC charset before handing it to the connection. Subclasses supply the display
 * callbacks (append, makeChannel, changeUser and the rest) that IRC and its command handlers call
 * as server messages arrive. The irc field stays null until Connection succeeds, so every method
 * that uses irc directly needs a successful Connection first.
 */
package jp.quadevex.jirc;

/**
 * IRCクライアントの共通処理をまとめた抽象クラス。
 *
 */
abstract class AbstractClient implements Client {
	
	// 文字コード
	private String ENC = "JIS";
	
	// IRCクラス
	protected IRC irc = null;

	public void Connection(
			String server, 
			int port, 
			String nick, 
			String user, 
			String passwd) 
			throws Exception {
		
		try {
			
			irc = new IRC(server, port, nick, user, passwd);
			
			// 受信メッセージの通知先として登録する
			irc.addReadMessageListener(this);
			
			// 受信プログラムを走らせる
			irc.start();

		} catch (Exception e) {
			// IRC.start can throw after irc has been assigned, so irc is cleared here; isConnected
			// then reports false instead of consulting a half-started connection.
			irc = null;
		    throw e;
		}

	}
	
	// つながっているかどうかをチェックする
	public boolean isConnected() {
		// irc is null before any Connection call and after a failed one.
		if (irc == null)
			return false;
		return irc.isConnected();
	}

	// 切断
	public void Disconnection() {
		try {
			// Failures are only printed here; the connected flag and irc field are left as they
			// are.
			irc.QUIT();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// クローズ
	public void close(){
		if (irc != null) irc.close();
	}

	/**
	 * The charset is read on every conversion in both directions, including encToUNICODE on each
	 * incoming line, so a change applies to the next message sent or received.
	 */
	public final void setENC(String enc) {
		this.ENC = enc;
	}

	public final String getENC() {
		return ENC;
	}

	public void writeMessage(String channelName, String msg) throws Exception {
		// Text that starts with "/" is sent raw without the slash, so "/JOIN #a" goes out as "JOIN
		// #a". Other text becomes a PRIVMSG echoed locally as "<nick> text". Plain text with a
		// null channelName is dropped, and the echo needs channelName registered with irc.
		if(msg.startsWith("/")){
			msg = msg.substring(msg.indexOf("/")+1);
			irc.directMessage(toENC(msg));
		}else{
			if(channelName != null){
				irc.PRIVMSG(toENC(channelName), toENC(msg));
				irc.getChannel(channelName).append("<"+irc.getNick()+"> "+msg);
			}
		}
	}

	/**
	 * 送信先のエンコードに変換
	 */
	public String toENC(String msg){
		try{
			// Encodes msg to ENC bytes and rebuilds a String from them with the platform default
			// charset; if ENC is unsupported, the error is printed and msg is returned unchanged.
			return new String(msg.getBytes(ENC));
		}catch(Exception e){
			e.printStackTrace();
		}
		return msg;
	}
	
	/**
	 * UNICODE に変換
	 */
	public String encToUNICODE(String msg){
		try{
			// The reverse of toENC: the platform-default bytes are decoded as ENC, with the same
			// fallback to the unchanged msg.
			return new String(msg.getBytes(), ENC);
		}catch(Exception e){
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * JOINコマンドを設定処理をする
	 */
	public final void setJOIN(String channelName){
		if(channelName != null){
			try {
				// If the send throws, Disconnection tries to send QUIT.
				irc.JOIN(toENC(channelName));
			} catch (Exception e) {
				Disconnection();
			}
		}
	}

	/**
	 * PARTコマンドを設定処理をする
	 */
	public final void setPART(Channel channel){
		try {
			// PART is sent through the channel's own IRC object rather than the irc field.
			channel.getIRC().PART(toENC(channel.getName()));
		} catch (Exception e) {
			Disconnection();
		}
	}

	/**
	 * TOPICコマンドを設定処理をする
	 */
	public void setTOPIC(Channel channel, String msg){
		if(msg != null){
			try {
				// Only the topic text is converted here, because IRC.TOPIC converts the channel
				// name itself.
				channel.getIRC().TOPIC(channel.getName(), toENC(msg));
			} catch (Exception e) {
				Disconnection();
			}
		}
	}
	
	/**
	 * ニックネームを変更する
	 */
	public void setNICK(String nick){
		if(nick != null){
			try {
				// Unlike JOIN and PRIVMSG, the new nick is sent without toENC conversion.
				irc.NICK(nick);
			} catch (Exception e) {
				Disconnection();
			}
		}
	}
	
	/**
	 * メッセージを追加する。
	 * チャネルの表示窓に表示する内容の追加などに使用します。
	 * @param channel
	 * @param msg
	 */
	public abstract void append(Channel channel, String msg);

	/**
	 * 終了する。
	 * 
	 */
	public abstract void exit();
	
	/**
	 * ユーザ変更時の処理を行う。
	 * ニックネームの変更時に呼び出されます。
	 * このメソッドから、ユーザ変更時の表示やユーザリストの更新を行っってください。
	 */
	public abstract void changeUser(IRC irc, String curNick, String newNick);
	
	/**
	 * ユーザ削除時の処理を行う。
	 * ニックネームの削除時に呼び出されます。
	 * このメソッドから、ユーザ削除時の表示やユーザリストの更新を行っってください。
	 */
	public abstract void removeUser(IRC irc, String nick, String msg);
	
	/**
	 * サーバから接続状態の変更を受けた際の処理を行う。
	 * isConnected()の結果と同じ値を受け取ります。
	 */
	public abstract void setConnection(IRC irc, boolean flg);
	
	/**
	 * チャンネルを退出する。
	 * チャンネル退出時に呼び出されます。
	 * このメソッドから、終了のメッセージを表示するなどの処理を行ってください。
	 */
	public abstract void removeChannel(Channel channel);
	
	/**
	 * チャンネルを新しく追加する。
	 * チャンネル生成時に呼び出されます。
	 * このメソッドから、入室のメッセージを表示するなどの処理を行ってください。
	 */
	public abstract Channel makeChannel(String channelName);
	
	/**
	 * サーバー用のチャンネルを生成する。
	 */
	public abstract Channel makeServerChannel(String channelName);
}
