/*
 * Checks what the client writes to the socket when the user types a line, picks a menu command,
 * closes the window or chooses an encoding. Each test first calls connect, so the server side has
 * already read USER, NICK, JOIN and MODE. Each expect then reads exactly the next line the client
 * sent.
 */
package jp.quadevex.jirc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.event.WindowEvent;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ClientCommandsTest extends IRCTestSupport {

	@Test
	void inputAndMenusSendCommands() throws Exception {
		connect();
		send(":server 004 me server v1 o o");
		JMenu command = bar.getMenu(2);
		await(command::isEnabled, "the Command menu is enabled after 004");
		type("hello all");
		expect("PRIVMSG #test :hello all");
		awaitText("#test", "<me> hello all");
		// Plain text goes to the current channel as PRIVMSG, while a leading slash sends the rest
		// as a raw command.
		type("/WHOIS alice");
		expect("WHOIS alice");

		answerInput(command.getItem(0), "newme");
		expect("NICK newme");
		answerInput(command.getItem(1), "#other");
		expect("JOIN #other");
		JMenu channel = bar.getMenu(3);
		answerInput(channel.getItem(1), "a topic");
		expect("TOPIC #test :a topic");
		SwingUtilities.invokeAndWait(channel.getItem(0)::doClick);
		expect("PART #test");

		// Disconnection sends QUIT and turns the Command menu off again.
		SwingUtilities.invokeAndWait(bar.getMenu(0).getItem(1)::doClick);
		expect("QUIT");
		assertFalse(command.isEnabled());
	}

	@Test
	void closingTheWindowSendsQuit() throws Exception {
		connect();
		send(":server 004 me server v1 o o");
		await(window::isConnected, "connected after 004");
		java.awt.Window frame = SwingUtilities.getWindowAncestor(window.getJTextField());
		// JFrame's own default: the frame is hidden, and no windowClosed follows.
		window.setDefaultCloseOperation(javax.swing.JFrame.HIDE_ON_CLOSE);
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		expect("QUIT");
		assertFalse(frame.isShowing());
	}

	@Test
	void chosenEncodingIsSentAndRead() throws Exception {
		connect();
		JMenu encoding = bar.getMenu(1);
		assertEquals("JIS", encoding.getItem(0).getText());
		SwingUtilities.invokeAndWait(encoding.getItem(2)::doClick);
		assertEquals("SJIS", window.getENC());
		Charset sjis = Charset.forName("SJIS");
		type("こんにちは");
		// The test server reads ISO-8859-1, one char per byte, so turning the line back into those
		// bytes recovers the SJIS bytes the client sent.
		String line = expect("PRIVMSG #test :");
		assertEquals("PRIVMSG #test :こんにちは", new String(line.getBytes(StandardCharsets.ISO_8859_1), sjis));
		sendBytes(":alice!a@h PRIVMSG #test :さようなら\r\n".getBytes(sjis));
		awaitText("#test", "<alice> さようなら");
	}
}
