/*
 * Handler for one received server command, with or without prefix.
 */
package jp.quadevex.jirc.net;

interface Command {
	public static final String CRLF = "\r\n";
	public void execute(String prefix,String params);
	public void execute(String params) ;
}
