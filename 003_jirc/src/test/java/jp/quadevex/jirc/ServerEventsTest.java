package jp.quadevex.jirc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jp.quadevex.jirc.net.ChannelMode;

import org.junit.jupiter.api.Test;

class ServerEventsTest extends IRCTestSupport {

	@Test
	void channelEventsAreShownInTheChannelWindow() throws Exception {
		connect();
		send(":alice!a@h JOIN #test");
		awaitText("#test", "*** alice has joined #test");
		send(":alice!a@h PRIVMSG #test :hello");
		awaitText("#test", "<alice> hello");
		send(":alice!a@h NOTICE #test :note");
		awaitText("#test", "(alice) note");
		send(":alice!a@h PRIVMSG me :hi");
		awaitText("alice", "<alice> hi");
		send(":bob!b@h KICK #test alice :bye");
		awaitText("#test", "*** alice was kicked from #test by bob (bye)");
		send(":op!o@h MODE #test +o bob");
		awaitText("#test", "*** op sets mode +o bob on #test");
		send(":alice!a@h TOPIC #test :new topic");
		awaitText("#test", "*** alice changes the topic of #test to: new topic");
		assertEquals("new topic", window.getIRC().getChannel("#test").getTopic());
	}

	@Test
	void usersNumericRepliesPingAndCtcp() throws Exception {
		connect();
		send(":server 001 me :Welcome to IRC");
		awaitText("localhost", "001 Welcome to IRC");
		send(":server 332 me #test :old topic");
		send(":server 353 me = #test :@op carol dave erin");
		awaitText("#test", "@op carol dave erin");
		assertEquals("old topic", window.getIRC().getChannel("#test").getTopic());
		send(":carol!c@h NICK :carla");
		awaitText("#test", "*** carol is now known as carla");
		send(":carla!c@h PART #test :later");
		awaitText("#test", "*** carla has left #test (later)");
		send(":erin!e@h PART #test");
		awaitText("#test", "*** erin has left #test ()");
		assertFalse(users("#test").contains("erin"), users("#test").toString());
		send(":dave!d@h QUIT :gone");
		awaitText("#test", "*** dave has quit (gone)");
		send("PING :token");
		expect("PONG :token");
		send(":eve!e@h PRIVMSG me :\u0001VERSION\u0001");
		expect("NOTICE eve :\u0001VERSION jIRC version 0.1\u0001");
		send(":server 433 * me :Nickname is already in use");
		expect("NICK me_");
		send(":me_!m@h PART #test :bye");
		awaitText("localhost", "*** me_ has left #test (bye)");
		assertNull(window.getIRC().getChannel("#test"));
	}

	@Test
	void modeLettersTakeTheirOwnParameters() throws Exception {
		connect();
		send(":server 353 me = #test :op carol");
		awaitText("#test", "op carol");
		send(":op!o@h MODE #test +bo *!*@bad carol");
		await(() -> users("#test").contains("@carol"), "carol is an operator: " + users("#test"));
		ChannelMode mode = window.getIRC().getChannel("#test").getMode();
		send(":op!o@h MODE #test +l 10");
		await(() -> mode.toString().equals("[l 10 ]"), "the limit is set: " + mode);
		send(":op!o@h MODE #test -l");
		await(() -> mode.toString().equals(""), "the limit is cleared: " + mode);
	}

	@Test
	void connectionEndsWhenTheServerClosesOrResetsIt() throws Exception {
		for (boolean reset : new boolean[] {false, true}) {
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			connect();
			send(":server 004 me server v1 o o");
			send(":alice!a@h PRIVMSG #test :last words");
			awaitText("#test", "<alice> last words");
			if (reset) {
				socket.setSoLinger(true, 0);
				socket.close();
				// The reset is reported, and the user presses OK.
				JDialog shown = showingDialog(d -> find(d, JOptionPane.class).stream().anyMatch(p -> "Connection reset".equals(p.getMessage())));
				SwingUtilities.invokeAndWait(find(shown, JButton.class).get(0)::doClick);
			} else {
				socket.shutdownOutput();
			}
			await(() -> !window.isConnected() && !bar.getMenu(2).isEnabled(), "the connection has ended");
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(t) && t.getName().equals("IRCIO")) t.join(5000);
			}
			assertEquals(2, text("#test").split("last words", -1).length, "shown once: " + text("#test"));
			closeServer();
		}
	}

	@Test
	void privateWindowFollowsNickAndQuit() throws Exception {
		connect();
		send(":alice!a@h PRIVMSG me :hi");
		awaitText("alice", "<alice> hi");
		send(":alice!a@h NICK :alice2");
		awaitText("alice2", "*** alice is now known as alice2");
		assertNull(window.getIRC().getChannel("alice"));
		send(":alice2!a@h PRIVMSG me :again");
		awaitText("alice2", "<alice2> again");
		send(":alice2!a@h QUIT :gone");
		awaitText("alice2", "*** alice2 has quit (gone)");
	}
}
