/*
 * Swing client that shows a server/channel tree on the west and a card panel of ChildWindow views
 * above a shared listen area, and tracks which channel is on screen. The IRC side calls back into
 * it to create server and channel windows, add, remove, rename and re-mode users, and append text.
 * Tree updates go through WindowTreeModel, which calls setChannel and removeWindow back to add and
 * remove cards. Text for channels other than the one on screen lands in the listen area, and
 * connection or write errors close the connection and show a dialog.
 */
package jp.quadevex.jirc;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

class Window extends AbstractClient {
	/**
	 * Suffix of every frame title, placed after the channel part built by setTopic().
	 */
	private String applName = "jIRC"; //$NON-NLS-1$

	private Channel nowChannel = null;

	private final String CRLF = "\r\n"; //$NON-NLS-1$

	/**
	 * Created for every instance; the applet constructor lays content into the applet instead,
	 * while title, menu bar, pack and close handling still target this frame.
	 */
	private JFrame frame = new JFrame();
	private JTextArea listenTA = new JTextArea();
	private JTree tree;

	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel(cardLayout);

	private ConnectionDialog connectionDialog = null;
	private WindowTreeModel windowTreeModel = new WindowTreeModel(this);

	public Window() {
		frame.addWindowListener(new WindowListenerImpl(this));
		frame.setSize(500, 350);
		init(frame.getContentPane());
	}

	public Window(JApplet applet) {
		applet.setSize(640, 480);
		init(applet.getContentPane());
	}

	/**
	 * The first call only constructs the dialog; later calls call show() on the same instance.
	 */
	public void Connection() {
		if (connectionDialog == null) {
			connectionDialog = new ConnectionDialog(this);
		} else {
			connectionDialog.show();
		}
	}

	public void Connection(
		String server,
		int port,
		String nick,
		String user,
		String passwd) {
		try {
			super.Connection(server, port, nick, user, passwd);
			frame.pack();
		} catch (Exception e) {
			super.close();
			JOptionPane.showMessageDialog(
				null,
				e.getLocalizedMessage());
		}
	}

	public void setConnection(IRC irc, boolean flag) {
		// Only the connection this window owns updates the menu bar; the cast requires the frame's
		// menu bar to be an IRCMenuBar.
		if (this.irc.equals(irc)) {
			IRCMenuBar bar = (IRCMenuBar) frame.getJMenuBar();
			bar.setConnected(flag);
		}
	}

	private void init(Container container) {

		tree = new JTree(windowTreeModel);
		tree.addTreeSelectionListener(new TreeSelectionListenerImpl());
		tree.getSelectionModel().setSelectionMode(
			TreeSelectionModel.SINGLE_TREE_SELECTION);
		// With the root hidden, server nodes appear as the top level, and tree paths run root,
		// server, channel.
		tree.setRootVisible(false);

		listenTA.setLineWrap(true);
		listenTA.setWrapStyleWord(true);
		listenTA.setEditable(false);

		JScrollPane listenPane =
			new JScrollPane(
				listenTA,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		JScrollPane treePane =
			new JScrollPane(
				tree,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		JSplitPane splitPane =
			new JSplitPane(JSplitPane.VERTICAL_SPLIT, cardPanel, listenPane);

		container.add(splitPane, BorderLayout.CENTER);
		container.add(treePane, BorderLayout.WEST);
		container.setVisible(true);

		// 0.6 puts the divider at 60% of the height, giving the upper card panel most of the
		// space.
		splitPane.setDividerLocation(0.6);
	}

	public void writeMessage(String channel, String message) {
		try {
			super.writeMessage(channel, message);
		} catch (Exception e) {
			super.close();
			JOptionPane.showMessageDialog(null, e.getLocalizedMessage());
		}
	}

	void setChannel(ChildWindow cw) {
		// Cards are registered under cw.getName(), and setNowChannel and removeWindow find them by
		// that same name.
		cardPanel.add(cw, cw.getName());
		cw.requestTextFieldFocus();
		cardLayout.show(cardPanel, cw.getName());
		windowTreeModel.reload();
		setNowChannel(cw);
	}

	public void removeChannel(Channel channel) {
		windowTreeModel.removeChannel(channel);
	}

	void removeWindow(Channel channel) {
		// Server windows sit in the model's server table by name; a channel not found there is
		// itself the card to remove.
		ChildWindow cw = windowTreeModel.getServerChildWindow(channel);
		if (cw == null) {
			cw = (ChildWindow) channel;
		}
		cardPanel.remove(cw);
	}

	public void setNowChannel(String serverName, String channelName) {
		Channel server = windowTreeModel.getServerChildWindow(serverName);
		// Finds the server window by its tree label, then asks its IRC for the channel; an unknown
		// channel name leaves the current channel unchanged.
		Channel channel = server.getIRC().getChannel(channelName);
		if (channel != null) {
			setNowChannel(channel);
		}
	}

	public void setNowChannel(Channel channel) {
		cardLayout.show(cardPanel, channel.getName());
		nowChannel = channel;
		setTopic();
	}

	public Channel getNowChannel() {
		return nowChannel;
	}
	
	public Channel getNowServer() {
		return windowTreeModel.getNowServer();
	}

	public void setTopic() {
		String title = ""; //$NON-NLS-1$
		if (nowChannel != null) {
			// Builds name, mode text and topic separated by spaces, then " - ", e.g. "#a M T -
			// jIRC"; with no current channel the title is just "jIRC".
			title =
				title
					+ nowChannel.getName()
					+ ' '
					+ nowChannel.getMode().toString()
					+ ' '
					+ nowChannel.getTopic()
					+ " - "; //$NON-NLS-1$
		}
		setTopic(title);
	}

	public void addUser(Channel channel, String nick) {
		windowTreeModel.addUser(channel, nick);
	}

	public Channel makeChannel(String name) {
		ChildWindow cw = new ChildWindow(name, irc, this);
		windowTreeModel.addChannel(cw);
		// Expands the first visible row so the new channel under the server node becomes visible.
		tree.expandRow(0);

		return cw;
	}

	public Channel makeServerChannel(String name) {
		ChildWindow cw = new ChildWindow(name, irc, this);
		// Drops tree entries for servers whose connection has closed before adding the new server
		// window.
		windowTreeModel.removeParentWindow();
		windowTreeModel.addParentWindow(cw);

		return cw;
	}

	public boolean removeUser(Channel channel, String nick) {
		return windowTreeModel.removeUser(channel, nick);
	}

	public void removeUser(IRC irc, String nick, String message) {
		Enumeration channels = irc.getChannels();
		while (channels.hasMoreElements()) {
			Channel channel = (Channel) channels.nextElement();
			// The quit line is appended only to channels whose list actually contained the nick.
			if (removeUser(channel, nick)) {
				String[] args = { nick, message };
				channel.append(IRCMessageFormat.getQuitMessage(args));
			}
		}
	}

	public void setChanop(Channel channel, String nick, boolean flag) {
		windowTreeModel.setUserMode(channel, nick, "@", flag); //$NON-NLS-1$
	}

	public void setVoice(Channel channel, String nick, boolean flag) {
		MutableTreeNode childNode =
			windowTreeModel.getUserNode(
				windowTreeModel.getChannelTreeNode(channel),
				nick);
		// Voice changes apply only to users without the @ prefix, so an operator's entry keeps @.
		char head = childNode.toString().charAt(0);
		if (head != '@') {
			windowTreeModel.setUserMode(channel, nick, "+", flag); //$NON-NLS-1$
		}
	}

	public void changeUser(IRC irc, String oldNick, String newNick) {

		Enumeration channels = irc.getChannels();
		while (channels.hasMoreElements()) {
			Channel channel = (Channel) channels.nextElement();
			MutableTreeNode treeNode =
				windowTreeModel.getChannelTreeNode(channel);
			if (treeNode != null) {
				MutableTreeNode childNode =
					windowTreeModel.getUserNode(treeNode, oldNick);
				if (childNode != null) {
					char head = childNode.toString().charAt(0);
					String fullNewNick = newNick;
					// Keeps the operator or voice prefix across the rename, e.g. "@old" renamed to
					// "new" becomes "@new".
					if (head == '@' || head == '+') {
						fullNewNick = head + newNick;
					}
					windowTreeModel.changeUserNode(
						treeNode,
						childNode,
						fullNewNick);
					String[] args = { oldNick, newNick };
					channel.append(IRCMessageFormat.getNickMessage(args));
				}
			}
		}
	}

	public void append(Channel channel, String text) {
		// Skips the channel being viewed, compared by name; a null channel or any other channel is
		// written to the listen area followed by CRLF.
		if (channel == null || !channel.getName().equals(nowChannel.getName())) {
			listenTA.append(text + CRLF);
		}
	}

	public void show() {
		frame.show();
	}

	public Toolkit getToolkit() {
		return frame.getToolkit();
	}

	public Dimension getSize() {
		return frame.getSize();
	}

	public void setLocation(int x, int y) {
		frame.setLocation(x, y);
	}

	public void setJMenuBar(JMenuBar bar) {
		frame.setJMenuBar(bar);
	}

	public void setDefaultCloseOperation(int operation) {
		frame.setDefaultCloseOperation(operation);
	}

	private void setTopic(String text) {
		frame.setTitle(text + applName);
	}

	public void exit() {
		// Disconnects first, then applies the frame's default close operation; with
		// DO_NOTHING_ON_CLOSE the frame stays open, but irc is still cleared.
		if (isConnected()) {
			Disconnection();
		}
		int closeOperation = frame.getDefaultCloseOperation();
		if (closeOperation == JFrame.HIDE_ON_CLOSE) {
			frame.hide();
		} else if (closeOperation == JFrame.DISPOSE_ON_CLOSE) {
			frame.dispose();
		} else if (closeOperation == JFrame.EXIT_ON_CLOSE) {
			System.exit(0);
		}
		irc = null;
	}

	private static class WindowListenerImpl extends WindowAdapter {
		private final Window window;

		private WindowListenerImpl(Window window) {
			this.window = window;
		}

		public void windowClosing(WindowEvent we) {
			window.exit();
		}
	}
	
	private class TreeSelectionListenerImpl implements TreeSelectionListener {
		public void valueChanged(TreeSelectionEvent e) {
			TreePath path = e.getNewLeadSelectionPath();
			// When the selection is cleared, the previous path is used, so a current channel is
			// still set.
			if (path == null) {
				path = e.getOldLeadSelectionPath();
			}
			
			Object channel = "";
			Object server = "";
			// Index 0 is the hidden root, 1 the server node, and the last element the selection;
			// for a path [root, server], server and channel get the same label.
			if (path.getPathCount() > 1) {
				channel = path.getPath()[path.getPathCount() - 1];
				server = path.getPath()[1];
			} else {
				channel = path.getPath()[1];
				server = channel;
			}
			setNowChannel(server.toString(), channel.toString());
		}
	}
}
