/*
 * Lists the callbacks and services an IRC connection uses from its owning client: connection state
 * changes, channel creation and removal, user changes, message display, charset conversion and
 * error reporting. It also declares the client's own send, connect and disconnect entry points.
 */
package jp.quadevex.jirc.net;

interface Client {
	//IRC connection and disconnection
	public IRC Connection(String server, int port, String nick, String user, String pass) throws Exception;
	public void setConnection(IRC irc, boolean flag);
	public boolean isConnected();
	public void Disconnection();
	
	public void append(Channel channel, String message);
	public Channel makeServerChannel(IRC irc, String server);
	public Channel makeChannel(IRC irc, String channelname);
	public void removeChannel(Channel channel);
	public void removeUser(IRC irc, String nick, String message);
	public void changeUser(IRC irc, String nick, String newNick);
	
	public void writeMessage(String channel, String message) throws Exception ;
	public String encToUNICODE(String string); 
	public String toENC(String string);
	public void setException(Exception e);
	public void exit();
}
