/*
 * Represents one IRC server connection. It holds our nick, the USER parameters, the channel table
 * and the connected flag, sends commands through an IRCIO, and parses incoming lines for
 * CommandMap. The owning client must be set with addReadMessageListener before start(), because
 * start(), setConnected and the channel and nick helpers all call it. start() registers the server
 * channel, starts the IRCIO and sends PASS, USER and NICK. readMessage then routes each received
 * line to a handler, and close() marks the connection down and stops the IO thread.
 */
package jp.quadevex.jirc.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class IRC {
	private boolean connected = false;	//IRCCとしてつながっているか?
	
	private String nick = null;
	private String user = null;
	private String pass = null;
	private String server = null;
	
	private IRCIO io; //入出力を担当
	private Client client = null; //読み込んだメッセージの処理を実行する
	
	/**
	 * This is created during field initialization, before the constructor body runs; at that point
	 * CommandMap only stores the reference.
	 */
	private CommandMap commandMap = new CommandMap(this); //メッセージを処理を呼び出す
	
	private Date date;	//IRCIO生成時の時刻
	
	/**
	 * Keyed by each channel's toString(), so addChannel replaces any entry with the same name and
	 * getChannel needs the exact same string.
	 */
	private final Hashtable channelList = new Hashtable(); //チャンネルリスト
	
	private final String CRLF = "\r\n"; 
	
	IRC(String server,int port, String nick, String user ,String pass) throws Exception {
		
		String localhost = null;
		
		try{
			localhost = InetAddress.getLocalHost().getHostName();
		}catch(UnknownHostException e){
			localhost = "unknown";
			// The host name is part of the USER line, so a failed lookup aborts construction.
			throw e;
		}
		
		this.nick = nick;
		// Builds the USER parameters: nick "bob", host "pc1", server "srv" and user "Bob" give
		// "bob pc1 srv :Bob".
		this.user = nick +" "+ localhost +" "+ server +" :"+ user;
		this.pass = pass;
		this.server = server;
		
		//IOを生成
		try{
			date = new Date();
			io = new IRCIO(this,server,port);
		}catch(Exception e){
			io = null;
			date = null;
			throw e;
			
		}
		
		System.out.println("#IRC INIT");
		Thread.currentThread().getThreadGroup().list();
	}
	
	//コネクションの状態を返す
	public boolean isConnected() {
		return connected;
	}
	
	//コネクションの状態を設定
	protected void setConnected(boolean flag) {
		connected = flag;
		
		// Every change is reported to the client, so client must already be set.
		client.setConnection(this,flag);
	}
	
	//IRCの処理を開始
	public final void start() throws IOException {
		//接続するサーバーのチャンネルを追加
		addChannel(client.makeServerChannel(this, server));
		
		//IRCIOにスレッドを与える
		io.start();
		// PASS is sent only for a non-empty password and goes before USER and NICK; pass must not
		// be null.
		if(pass.length()>0) PASS(pass);
		USER(user);
		NICK(nick);
		
		System.out.println("#IRC START");
		Thread.currentThread().getThreadGroup().list();
	}
	//IRCの処理を停止
	public final void close() { 
		try {
			// The client is told first; the IO thread is then closed, interrupted and waited for.
			// An interrupt during the wait is ignored, and other failures go to setException.
			setConnected(false);
			io.close();
			//IRCIOに割り込みコールを送る
			io.interrupt();
			//IRCIOの終了を待つ
			io.join();
		} catch (InterruptedException e) {
		} catch(Exception e) {
			setException(e);
		}
		
		System.out.println("#IRC CLOSE");
		Thread.currentThread().getThreadGroup().list();
	}
	
	//自分のニックネームを返す
	public String getNick() {
		return nick;
	}
	
	//自分のニックネームを変更
	protected void setNick(String nick) {
		this.nick = nick;
	}
	
	//すべてのニックネームを変更
	protected void changeNick(String oldNick, String newNick) {
		// Our stored nick is updated only when the old nick is ours (compared case-insensitively),
		// but every rename is passed on to the client.
		if(oldNick.equalsIgnoreCase(nick)) setNick(newNick);
		
		client.changeUser(this, oldNick, newNick);
	}
	
	//すべてのチャンネルから、ニックネームを削除
	protected void removeNick(String nick,String message) {
		// Our own nick is never removed here; QUIT handling closes the connection in that case
		// instead.
		if(!nick.equalsIgnoreCase(this.nick)){
			client.removeUser(this, nick, message);
		}
	}
	
	//接続しているサーバーの名前を返す
	public String getServer() {
		return server;
	}
	
	//Clientを返す
	public Client getClient() {
		return client;
	}
	
	public Date getDate() {
		return date;
	}
	
	public void addReadMessageListener(Client client) {
		this.client = client;
	}
	
	public Channel makeChannel(String name) {
		Channel channel = client.makeChannel(this,name);
		addChannel(channel);
		return channel;
	}
	
	public void addChannel(Channel channel) {
		channelList.put(channel.toString(),channel);
	}
	
	public void removeChannel(Channel channel){
		// The client is told before the entry is dropped from the table.
		client.removeChannel(channel);
		channelList.remove(channel.toString());
	}
	
	public Channel getChannel(String name) {
		return (Channel)channelList.get(name);
	}
	
	public Enumeration getChannels() {
		return channelList.elements();
	}
	
	//受信したメッセージを解析し、対応するコマンドを実行する
	public void readMessage(String string) {
		StringTokenizer st = new StringTokenizer(string," ",false);
		String prefix = "";
		// The prefix is taken as the first word only when the line starts with ':'. For example,
		// ":a!b@c PRIVMSG #x :hi" gives prefix ":a!b@c", command PRIVMSG and params "#x :hi". The
		// line needs at least one token after the command.
		if(string.startsWith(":")) prefix = st.nextToken();
		String command = st.nextToken();
		// The client converts params from the network charset before any handler sees them.
		String params = client.encToUNICODE(st.nextToken(CRLF).trim());
		
		if(!command.equals("PING")) System.out.println(string);
		
		// Every three-character command goes to NUMERICREPLY, whether it is a numeric reply or a
		// three-letter word.
		if(command.length() == 3) {
			//実行したコマンドが3文字の場合、数値で送られた可能性がある
			commandMap.getCommand("NUMERICREPLY").execute(command,params);
		}else{
			Command handler = commandMap.getCommand(command);
			if(handler == null) return;
			// Lines without a prefix use the one-argument execute.
			if(prefix.equals("")) {
				handler.execute(params);
			}else{
				handler.execute(prefix,params);
			}
		}
	}
	
	//IRCIOを経由してメッセージを送る
	public final void writeMessage(String message) throws IOException {
		// Every outgoing command gets the CRLF line terminator here.
		io.writeMessage(message + CRLF);
	}
	
	public void directMessage(String message) throws IOException {
		writeMessage(message);
	}
	
	//サーバーにニックネームを送る
	public void NICK(String nick) throws IOException {
		writeMessage("NICK "+ nick);
	}
	
	//サーバーにユーザー情報を送る
	public void USER(String message) throws IOException {
		writeMessage("USER " + message);
	}
	
	//サーバーにパスワードを送る
	public void PASS(String pass) throws IOException {
		writeMessage("PASS " + pass);
	}
	
	//サーバーにメッセージを送る
	public void PRIVMSG(String channel,String message) throws IOException {
		writeMessage("PRIVMSG " + channel +" :"+ message);
	}

	//NOTICEの配信
	public void NOTICE(String channel,String message) throws IOException {
		writeMessage("NOTICE " + channel +" :"+ message);
	}

	public void PONG(String message) throws IOException {
		writeMessage("PONG " + message);
	}
	
	public void JOIN(String message) throws IOException {
		writeMessage("JOIN " + message);
	}
	
	public void MODE(String message) throws IOException {
		writeMessage("MODE " + message);
	}
	
	protected void protectedMODE(String message) throws IOException {
		// Unlike MODE, this converts its argument with the client's charset first.
		writeMessage("MODE " + client.toENC(message));
	}
	
	public void PART(String message) throws IOException {
		writeMessage("PART " + message);
	}
	
	public void TOPIC(String channel,String topic) throws IOException {
		writeMessage("TOPIC " + client.toENC(channel) +" :"+ topic);
	}
	
	public void QUIT() throws IOException {
		writeMessage("QUIT");
	}
	
	void setException(Exception e) {
		if(client != null) client.setException(e);
	}
	
}
