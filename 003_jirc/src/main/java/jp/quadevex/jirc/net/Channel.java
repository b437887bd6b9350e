/*
 * Declares what IRC and the command handlers need from a channel: its connection, mode and topic,
 * a message log to append to, and user membership with operator and voice flags.
 */
package jp.quadevex.jirc.net;

public interface Channel {
	public IRC getIRC(); 
	public ChannelMode getMode();
	public void setMode(String mode);
	public void setMode(String nick,String mode);
	public boolean hasTopic();
	public void setTopic(String topic);
	public String getTopic();
	public void append(String message);
	public void writeMessage(String message);
	public void addUser(String nick);
	public void removeUser(String nick);
	public void setChanop(String nick,boolean flag);
	public void setVoice(String nick,boolean flag);
}
