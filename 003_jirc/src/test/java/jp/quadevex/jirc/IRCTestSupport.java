/*
 * A real ServerSocket on a free port plays the IRC server, and a Window with an IRCMenuBar plays
 * the client. A test first calls connect or connectThroughDialog, which fill serverSocket, socket
 * and in. send, sendBytes and expect then use those fields, and closeServer releases them after
 * each test. Server lines reach the window asynchronously, so UI state is checked by polling with
 * await.
 */
package jp.quadevex.jirc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;

/**
 * テスト用のIRCサーバー(ServerSocket)と、Mainと同じように組んだWindowです。
 * 行はISO-8859-1で読み書きするので、1文字が1バイトです。
 */
abstract class IRCTestSupport {
	ServerSocket serverSocket;
	Socket socket;
	BufferedReader in;
	Window window;
	IRCMenuBar bar;

	/** Mainと同じようにWindowとメニューバーを組みます。 */
	void openWindow() {
		window = new Window();
		window.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
		bar = new IRCMenuBar(window);
		window.setJMenuBar(bar);
		window.show();
	}

	/** ウィンドウを開き、nick "me" で #test に入るまで進めます。 */
	void connect() throws Exception {
		openWindow();
		// Port 0 lets the system pick a free port, which is then handed to the client.
		serverSocket = new ServerSocket(0);
		window.Connection("localhost", serverSocket.getLocalPort(), "me", "jIRC", "", "#test");
		accept();
		expect("USER me ");
		expect("NICK me");
		expect("JOIN #test");
		send(":me!m@h JOIN :#test");
		expect("MODE #test");
	}

	/** 表示中の接続ダイアログに入力してConnectionを押し、サーバーから004を送るまで進めます。 */
	void connectThroughDialog() throws Exception {
		JDialog dialog = showingDialog(ConnectionDialog.class::isInstance);
		serverSocket = new ServerSocket(0);
		List<JTextField> fields = find(dialog, JTextField.class);
		fields.get(0).setText("localhost");
		fields.get(1).setText(String.valueOf(serverSocket.getLocalPort()));
		fields.get(2).setText("me");
		fields.get(4).setText("#test");
		JButton connection = find(dialog, JButton.class).get(0);
		assertEquals("Connection", connection.getText());
		// invokeLater lets the test thread go on to accept() without waiting for the click's
		// handler to finish.
		SwingUtilities.invokeLater(connection::doClick);
		accept();
		expect("USER me ");
		expect("NICK me");
		expect("JOIN #test");
		send(":server 004 me server v1 o o");
	}

	void accept() throws IOException {
		// Both timeouts are 5 seconds, so a client that never connects or never writes makes
		// accept or readLine throw instead of hanging the test.
		serverSocket.setSoTimeout(5000);
		socket = serverSocket.accept();
		socket.setSoTimeout(5000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
	}

	void send(String line) throws IOException {
		// Lines end in CR LF. ISO-8859-1 gives one byte per char, so text in other encodings goes
		// through sendBytes.
		sendBytes((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	void sendBytes(byte[] bytes) throws IOException {
		OutputStream os = socket.getOutputStream();
		os.write(bytes);
		os.flush();
	}

	/** クライアントが送った次の行を読み、prefixで始まることを確かめます。 */
	String expect(String prefix) throws IOException {
		String line = in.readLine();
		// A null line means the client closed its side; the message shows what arrived instead.
		assertTrue(line != null && line.startsWith(prefix), "expected " + prefix + " but got " + line);
		return line;
	}

	/** 入力欄に打ってEnterを押します。 */
	void type(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			window.getJTextField().setText(text);
			window.getJTextField().postActionEvent();
		});
	}

	/** チャンネルのウィンドウに表示された文字列です。 */
	String text(String channel) {
		ChildWindow cw = (ChildWindow) window.getIRC().getChannel(channel);
		// While the channel has no window yet, this returns an empty string, so awaitText keeps
		// polling instead of failing.
		return cw == null ? "" : find(cw, JTextArea.class).get(0).getText();
	}

	/** ツリーに並んだチャンネルのユーザーです。 */
	List<String> users(String channel) {
		JTree tree = find(SwingUtilities.getRoot(window.getJTextField()), JTree.class).get(0);
		WindowTreeModel model = (WindowTreeModel) tree.getModel();
		List<String> users = new ArrayList<String>();
		Enumeration<?> e = model.getChannelTreeNode(window.getIRC().getChannel(channel)).children();
		while (e.hasMoreElements()) users.add(e.nextElement().toString());
		return users;
	}

	/** チャンネルのウィンドウにpartが表示されるまで待ちます。 */
	void awaitText(String channel, String part) throws InterruptedException {
		await(() -> text(channel).contains(part), channel + " shows " + part + ": " + text(channel));
	}

	/**
	 * Polls up to 100 times, 50 ms apart, about 5 seconds in all, then fails with the given
	 * description.
	 */
	static void await(Supplier<Boolean> condition, String what) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (condition.get()) return;
			Thread.sleep(50);
		}
		fail(what);
	}

	/**
	 * Depth-first search that includes the component itself, so results follow getComponents order
	 * and callers pick fields and buttons by position.
	 */
	static <T> List<T> find(Component component, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(component)) found.add(type.cast(component));
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** 表示中のダイアログのうち、whichに合うものを待って返します。 */
	static JDialog showingDialog(Predicate<JDialog> which) throws InterruptedException {
		List<JDialog> dialogs = new ArrayList<JDialog>();
		await(() -> {
			dialogs.clear();
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && which.test((JDialog) w)) dialogs.add((JDialog) w);
			}
			return !dialogs.isEmpty();
		}, "a dialog is shown");
		return dialogs.get(0);
	}

	/** メニュー項目をEDTで選び、開いた入力ダイアログにanswerを入れてOKを押します。 */
	static void answerInput(javax.swing.JMenuItem item, String answer) throws Exception {
		// invokeLater keeps the test thread free to find and answer the dialog that the click
		// opens.
		SwingUtilities.invokeLater(item::doClick);
		JDialog shown = showingDialog(d -> !find(d, JOptionPane.class).isEmpty());
		SwingUtilities.invokeAndWait(() -> {
			find(shown, JTextField.class).get(0).setText(answer);
			for (JButton button : find(shown, JButton.class)) {
				// The OK button is matched by the look and feel's label, so the answer is
				// submitted rather than cancelled.
				if (button.getText().equals(javax.swing.UIManager.getString("OptionPane.okButtonText"))) button.doClick();
			}
		});
	}

	@AfterEach
	void closeServer() throws IOException {
		// Either field may be null when the test never connected.
		if (socket != null) socket.close();
		if (serverSocket != null) serverSocket.close();
	}
}
