package jp.quadevex.jirc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * IRCのプロトコルに従い処理を行うクラス
 * IRCサーバとの接続はこのクラスから実行されます。
 *
 */
public final class IRC {
	
	private boolean connected = false;
		
	private String nick = null;		// ニックネーム
	private String user = null;		// ユーザ名

	private String server = null;	// サーバ名
	
	
	private IRCIO io;


	
	private Client client = null;
	
	// IRCコマンドに対するアクションを設定したクラス
	private CommandMap commandMap = new CommandMap(this);

	// 参加チャンネルを管理するテーブル
	private final Hashtable channelList = new Hashtable();
	
	private final String CRLF = "\r\n";
	
	/**
	 * インスタンスを生成する。
	 * @param server サーバ名
	 * @param port ポート番号
	 * @param nick ニックネーム
	 * @param user ユーザ名
	 * @param pass パスワード
	 */
	IRC(String server, int port, String nick, String user, String pass) 
			throws Exception {
		
		InetAddress inetaddr = null;		
		String hostname = null;
		try{
			inetaddr = InetAddress.getLocalHost();
			hostname = inetaddr.getHostName(); 
		} catch(UnknownHostException e){
			hostname = "unknown"; 
		}finally{
			inetaddr = null;
		}

		this.nick = nick;
		this.user = nick+" "+hostname+" "+server+" :"+user;
		this.server = server;

		try {
			io = new IRCIO(server, port);
		} catch (Exception e) {
			io = null;
		    throw e;
		}
	}

	/**
	 * サーバとの接続状態を通知します。
	 */
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * サーバと接続するとtrue、切断するとfalseにかわります。
	 */
	protected void setConnected(boolean connected) {
		this.connected = connected;
		client.setConnection(this, connected);
	}	

	// 接続を開始する
	public final void start() throws IOException {
		
		// サーバ用のチャンネルを追加する
		addChannel(client.makeServerChannel(server));	

		// 受信メッセージの通知先として登録する
		io.addReadMessageListener(this);	
		io.start();

		USER(user);
		NICK(nick);
	}
	
	/**
	 * 切断する
	 *
	 */
	public final void close() {
		setConnected(false);
		io.close();
	}
	
	/**
	 * ニックネームを参照する。
	 */
	public String getNick() {
		return nick;
	}
	
	/**
	 * ニックネーム変更時、ニックネームを変更する。
	 */
	protected void setNick(String newNick){
		this.nick = newNick;
	}

	/**
	 * NICKコマンド受信時、チャンネルのテーブルから該当ユーザを変更する。
	 */
	protected void changeNick(String curNick, String newNick){
		if(curNick.equalsIgnoreCase(nick)){
			setNick(newNick);
		}
		client.changeUser(this, curNick, newNick);
	}
	
	/**
	 * QUITコマンド受信時、チャンネルのテーブルから該当ユーザを削除する。
	 */
	protected void removeNick(String nick, String msg){
		if(!nick.equalsIgnoreCase(this.nick)){
			client.removeUser(this, nick, msg);
		}
	}
	
	/**
	 * サーバ名を参照する。
	 */
	public String getServer() {
		return server;
	}
	
	/**
	 * 受信メッセージの通知先の Client を参照する。
	 */
	public Client getClient() {
		return client;
	}
	
	/**
	 * 受信メッセージの通知先の Client を登録する。
	 */
	public void addReadMessageListener(Client client) {
		this.client = client;
	}
	
	/**
	 * チャンネルを生成する。
	 * @param channelName チャンネル名（#で始めることを推奨）
	 * @return Channelインスタンス
	 */
	public Channel makeChannel(String channelName) {
		Channel c = client.makeChannel(channelName);
		addChannel(c);
		return c;
	}	
	
	/**
	 * Channelクラスを管理マップに加える。
	 */
	private void addChannel(Channel channel) {
		channelList.put(channel.getName(), channel);
	}
	
	/**
	 * Channelクラスを管理マップから外す。
	 * @param channel チャンネル
	 */
	public void removeChannel(Channel channel){
		client.removeChannel(channel);
		channelList.remove(channel.getName());
	}

	/**
	 * 指定したチャンネルを取得する。
	 * @param channelIndex チャンネル名
	 * @return 該当するチャンネルが無いときは、null
	 */
	public Channel getChannel(String channelIndex) {
		return (Channel)channelList.get(channelIndex);
	}

	/**
	 * 管理しているチャンネルの一覧を取得する。
	 */
	public Enumeration getChannels() {
		return channelList.elements();
	}

	/**
	 * サーバから受信したメッセージを解析し、該当するコマンドの処理を呼び出す。
	 */
	public void readMessage(String str) {
		StringTokenizer stk = new StringTokenizer(str, " ", false);
		try{
			String prefix = "";
			if(str.startsWith(":")){
				prefix = stk.nextToken();
			}
			String command = stk.nextToken();
			String msg = "";
			if(stk.hasMoreTokens()){
				msg = client.encToUNICODE(stk.nextToken("\r\n").trim());
			}
			if(command.length() == 3){
				Command numeric = commandMap.getCommand("NUMERICREPLY");
				if(numeric != null){
					numeric.execute(command, msg);
				}
				return;
			}
			Command cmd = commandMap.getCommand(command);
			if(cmd == null){
				return;
			}
			if(prefix.equals("")){
				cmd.execute(msg);
			}else{
				cmd.execute(prefix, msg);
			}
		}catch(NoSuchElementException e){
			// 形式が不正なメッセージは無視する
		}
	}

	/**
	 * 文字列をサーバに向けて送信する。
	 * @param msg
	 * @exception IOException
	 */
	public final void writeMessage(String msg) throws IOException {
		io.writeMessage(msg+CRLF);
	}
	
	/**
	 * 文字列をサーバに向けて送信する。
	 * 渡された文字列は修正を加えずそのままサーバに送信される。
	 * @param msg
	 * @exception IOException
	 */
	public void directMessage(String msg) throws IOException{
		writeMessage(msg);
	}

	/*
	 * 以下、IRCプロトコルに準じたメソッド群
	 */

	/**
	 * NICKコマンド発行。
	 * @param msg
	 * @exception IOException
	 */
	public void NICK(String msg) throws IOException{
		writeMessage("NICK "+msg);
	}

	/**
	 * USERコマンド発行。
	 * @param msg
	 * @exception IOException
	 */
	public void USER(String msg) throws IOException{
		writeMessage("USER "+msg);
	}

	/**
	 * PRIVMSGコマンド発行。
	 * @param channelName
	 * @param msg
	 * @exception IOException
	 */
	public void PRIVMSG(String channelName, String msg) throws IOException{
		writeMessage("PRIVMSG "+channelName+" :"+msg);
	}
	
	/**
	 * NOTICEコマンド発行。
	 * @param channelName
	 * @param msg
	 * @exception IOException
	 */
	public void NOTICE(String channelName, String msg) throws IOException{
		writeMessage("NOTICE "+channelName+" :"+msg);
	}

	/**
	 * PONGコマンド発行。
	 * @param msg
	 * @exception IOException
	 */
	public void PONG(String msg) throws IOException{
		writeMessage("PONG "+msg);
	}
	
	/**
	 * JOINコマンド発行。
	 * @param msg
	 * @exception IOException
	 */
	public void JOIN(String msg) throws IOException{
		writeMessage("JOIN "+msg);
	}
	
	/**
	 * MODEコマンド発行。
	 * @param msg
	 * @exception IOException
	 */
	public void MODE(String msg) throws IOException{
		writeMessage("MODE "+msg);
	}
	
	/**
	 * MODEコマンド発行。
	 * @param msg
	 * @exception IOException
	 */
	protected void protectedMODE(String msg) throws IOException{
		writeMessage("MODE "+client.toENC(msg));
	}
	
	/**
	 * PARTコマンド発行。
	 * @param msg
	 * @exception IOException
	 */
	public void PART(String msg) throws IOException{
		writeMessage("PART "+msg);
	}
	
	/**
	 * TOPICコマンド発行。
	 * @param channelName
	 * @param msg
	 * @exception IOException
	 */
	public void TOPIC(String channelName, String msg) throws IOException{
		writeMessage("TOPIC "+client.toENC(channelName)+" :"+msg);
	}
	
	/**
	 * QUITコマンド発行。
	 * @exception IOException
	 */
	public void QUIT() throws IOException{
		writeMessage("QUIT");
	}
}
