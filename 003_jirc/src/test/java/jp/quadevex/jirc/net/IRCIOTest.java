/*
 * Checks that when a write to the server fails, the IRC session ends its writer thread and tells
 * its listener the connection is off. StatusClient keeps only the flag passed to setConnection,
 * and its other callbacks do nothing.
 */
package jp.quadevex.jirc.net;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

import org.junit.jupiter.api.Test;

class IRCIOTest {

	/** 接続の状態だけを受け取るクライアントです。 */
	static class StatusClient extends AbstractClient {
		/**
		 * Starts true, so the final assertion shows that setConnection(irc, false) was called.
		 * volatile lets the test thread see a write made on the writer thread.
		 */
		volatile boolean connected = true;
		public IRC getIRC() { return null; }
		public void setConnection(IRC irc, boolean flag) { connected = flag; }
		public void append(Channel channel, String message) {}
		public Channel makeServerChannel(IRC irc, String server) { return null; }
		public Channel makeChannel(IRC irc, String channelname) { return null; }
		public void removeChannel(Channel channel) {}
		public void removeUser(IRC irc, String nick, String message) {}
		public void changeUser(IRC irc, String nick, String newNick) {}
		public void exit() {}
	}

	@Test
	void aFailedWriteEndsTheSessionAndItsWriter() throws Exception {
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			IRC irc = new IRC("localhost", serverSocket.getLocalPort(), "me", "jIRC", "");
			StatusClient client = new StatusClient();
			irc.addReadMessageListener(client);
			// The writer is found by name among threads that did not exist before the IRC was
			// built.
			Thread writer = null;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(t) && t.getName().equals("IRCIOWriter")) writer = t;
			}
			// The server resets the connection, so the next write fails on the writer thread.
			Socket socket = serverSocket.accept();
			socket.setSoLinger(true, 0);
			socket.close();
			// The pause lets the reset reach the client before NICK is written.
			Thread.sleep(200);
			irc.NICK("me");
			writer.join(5000);
			assertFalse(writer.isAlive(), "the writer has ended");
			assertFalse(client.connected);
		}
	}
}
