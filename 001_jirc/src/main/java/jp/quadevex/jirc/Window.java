/*
 * Swing front end for an IRC client, laid out in a frame or an applet pane. The left side holds a
 * tree of servers, their channels and the nicknames in each channel. The centre holds a card panel
 * with one ChildWindow per server or channel, above a read-only text area for traffic from
 * channels not in view. Two hashtables join these parts, and choosing a tree node or calling
 * setNowChannel switches the card and retitles the frame. Nickname nodes carry an optional "@" or
 * "+" prefix, which changes by replacing the node.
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
import java.util.Hashtable;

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
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

class Window extends AbstractClient {
	private String applName = "jIRC";
	/**
	 * Set only through setNowChannel; the frame title and append both read it, and append needs it
	 * non-null.
	 */
	private Channel nowChannel = null; // 今見えてる所

	private final String CRLF = "\r\n";

	private JFrame frame = new JFrame();

	private JTextArea listenTA;
	private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
	private DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
	private JTree tree = new JTree(treeModel);

	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel(cardLayout);

	private ConnectionDialog connectionDialog = null;

	/**
	 * Maps a server window's name to its ChildWindow; setNowChannel(String, String) and
	 * removeWindow look windows up here.
	 */
	private Hashtable serverTable = new Hashtable();
	/**
	 * Keys are the bare server name for a server node, or server name plus channel name for a
	 * channel node, e.g. "srv" + "#chan" gives "srv#chan".
	 */
	private Hashtable nodeTable = new Hashtable();

	/**
	 * Standalone mode: closing the frame goes through WindowListenerImpl to exit().
	 */
	public Window() {
		// 閉じる
		frame.addWindowListener(new WindowListenerImpl(this));
		frame.setSize(500, 350);

		init(frame.getContentPane());
	}

	/**
	 * Applet mode lays everything out in the applet's content pane instead of the frame's.
	 */
	public Window(JApplet applet) {
		applet.setSize(640, 480);
		init(applet.getContentPane());
	}

	/**
	 * The first call creates the dialog; later calls re-show that same instance.
	 */
	public void Connection() {
			if(connectionDialog==null)
			connectionDialog = new ConnectionDialog(this);
			else
			connectionDialog.show();
	}

	public void Connection(
		String server,
		int port,
		String nick,
		String user,
		String passwd) {
		// Any failure from the superclass connect is shown in a message dialog rather than thrown
		// to the caller.
		try {
			super.Connection(server, port, nick, user, passwd);

			frame.pack();//パックでウィンドウのサイズを最適化する
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getLocalizedMessage());
		}
	}

	public void setConnection(IRC irc, boolean flag) {
		// Reacts only for the IRC this window owns; the frame's menu bar must already be an
		// IRCMenuBar, or the cast throws.
		if (this.irc.equals(irc)) {
			IRCMenuBar bar = (IRCMenuBar) frame.getJMenuBar();
			bar.setConnected(flag);
		}

	}

	private void init(Container container) {
		JSplitPane splitPane;
		JScrollPane listenPane, treePane;

		// The tree is set up here, so that the applet's tree selects channels too.
		tree.addTreeSelectionListener(new TreeSelectionListenerImpl());
		// Single selection means the listener sees at most one lead path.
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		// With the root hidden, servers show as the top-level rows.
		tree.setRootVisible(false);
		listenTA = getListenJTA();

		listenPane =
			new JScrollPane(
				listenTA,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		treePane =
			new JScrollPane(
				tree,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		splitPane =
			new JSplitPane(JSplitPane.VERTICAL_SPLIT, cardPanel, listenPane);
		container.add(splitPane, BorderLayout.CENTER);
		container.add(treePane, BorderLayout.WEST);

		container.setVisible(true);

		// Gives 60% of the split's height to the cards and the rest to the listen area.
		splitPane.setDividerLocation(.6);
	}

	/* サーバーウィンドウ追加
	 */
	public synchronized void addParentWindow(ChildWindow cw) {
		// The node is labelled with the window name but keyed in nodeTable by the IRC's server
		// name; removeParentWindow relies on the two being equal.
		MutableTreeNode treeNode = new DefaultMutableTreeNode(cw.getName());
		rootNode.insert(treeNode, rootNode.getChildCount());
		nodeTable.put(cw.getIRC().getServer(), treeNode);
		serverTable.put(cw.getName(), cw);
		setChannel(cw);
		treeModel.reload(rootNode);
	}

	/**
	 * The server node must already be in nodeTable (addParentWindow first), or the insert below
	 * hits a null node.
	 */
	public synchronized void addChannel(ChildWindow cw) {
		// 接続チャンネルウィンドウを追加する
		MutableTreeNode serverNode =
			(MutableTreeNode) nodeTable.get(cw.getIRC().getServer());
		MutableTreeNode treeNode = new DefaultMutableTreeNode(cw.getName());
		serverNode.insert(treeNode, serverNode.getChildCount());
		nodeTable.put(cw.getIRC().getServer() + cw.getName(), treeNode);
		setChannel(cw);
		// 再描画
		treeModel.reload(serverNode);
		// 展開
		tree.expandRow(0);
	}
	/**
	 * The card's name is the window name, which is what cardLayout.show and setNowChannel use to
	 * find it.
	 */
	private void setChannel(ChildWindow cw) {
		// カードパネルにカードを追加して、選択する
		cardPanel.add(cw, cw.getName());
		cw.requestTextFieldFocus();
		cardLayout.show(cardPanel, cw.getName());
		treeModel.reload();
		setNowChannel(cw);
	}
	/**
	 * Looks up the node by the window name, which for a server window is the server name.
	 */
	public synchronized void removeParentWindow(Channel channel) {
		// チャンネル名はこの場合サーバー名
		MutableTreeNode treeNode =
			(MutableTreeNode) nodeTable.get(channel.getName());
		nodeTable.remove(channel.getName());
		rootNode.remove(treeNode);
		this.removeWindow(channel);
		treeModel.reload();
	}
	public void removeChannel(Channel channel) {
		// ツリーから消す
		MutableTreeNode treeNode =
			(MutableTreeNode) nodeTable.get(
				channel.getIRC().getServer() + channel.getName());
		// A channel with no tree node is ignored entirely, its card included.
		if (treeNode != null) {
			nodeTable.remove(channel.getIRC().getServer() + channel.getName());
			MutableTreeNode serverNode =
				(MutableTreeNode) nodeTable.get(channel.getIRC().getServer());
			serverNode.remove(treeNode);
			this.removeWindow(channel);
			// 再描画
			treeModel.reload(rootNode);
		}
	}
	/**
	 * Tries the name as a server window first; if it is not one, the channel itself must be a
	 * ChildWindow for the cast to work.
	 */
	private void removeWindow(Channel channel) {
		//Channelがチャンネルウィンドウ以外の可能性あり
		ChildWindow cw = (ChildWindow) serverTable.get(channel.getName());
		if (cw == null) {
			//サーバーウィンドウとして登録されていない場合
			cw = (ChildWindow) channel;
		}
		cardPanel.remove(cw);
	}

	private JTextArea getListenJTA() {
		JTextArea ta = new JTextArea();
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ta.setEditable(false);
		return ta;
	}

	/**
	 * The server name must be a key of serverTable; an unknown channel name leaves the view
	 * unchanged.
	 */
	public void setNowChannel(String serverName, String channelName) {
		Channel server = (Channel) serverTable.get(serverName);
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
		Channel channel = (Channel) serverTable.get(nowChannel);
		if (channel == null) {
			channel = (Channel) serverTable.get(nowChannel.getIRC().getServer());
		}
		return channel;
	}
	/**
	 * Example: name "#java", a mode whose text is "+nt" and topic "hi" give the title "#java +nt
	 * hi - jIRC". With no current channel, the title is just "jIRC".
	 */
	public void setTopic() {
		String title = "";

		if (nowChannel != null) {
			title +=
				  nowChannel.getName()
				+ ' '
				+ nowChannel.getMode().toString()
				+ ' '
				+ nowChannel.getTopic()
				+ " - ";
		}
		setTopic(title);
	}
	private void setTopic(String text) {
		frame.setTitle(text + applName);
	}

	//------
	public void addUser(Channel channel, String nick) {
		MutableTreeNode treeNode = this.getChannelTreeNode(channel);
		if (!hasUser(treeNode, nick)) {
			treeNode.insert(
				new DefaultMutableTreeNode(nick),
				treeNode.getChildCount());
			treeModel.reload(treeNode);
		}
	}
	private boolean hasUser(MutableTreeNode treeNode, String nick) {
		Enumeration e = treeNode.children();
		if (e != null) {
			while (e.hasMoreElements()) {
				MutableTreeNode childNode = (MutableTreeNode) e.nextElement();
				if (childNode.toString().equals(nick))
					return true;
			}
		}
		return false;
	}
	public Channel makeChannel(String name) {
		ChildWindow cw =
			new ChildWindow(name, irc, this);
		addChannel(cw);
		return cw;
	}
	public Channel makeServerChannel(String name) {
		ChildWindow cw =
			new ChildWindow(name, irc, this);
		addParentWindow(cw);
		return cw;
	}

	/**
	 * Returns true only if a node was removed; the IRC-wide removeUser uses this to decide where
	 * to print the quit message.
	 */
	public boolean removeUser(Channel channel, String nick) {
		MutableTreeNode treeNode = this.getChannelTreeNode(channel);
		if (treeNode == null)
			return false;
		MutableTreeNode userNode = this.getUserNode(treeNode, nick);
		if (userNode != null) {
			treeNode.remove(userNode);
			treeModel.reload(treeNode);
			return true;
		}
		return false;
	}

	/**
	 * Visits every channel of this IRC, appending the quit message only where the nick was listed.
	 */
	public void removeUser(IRC irc, String nick, String message) {
		Enumeration channels = irc.getChannels();
		while (channels.hasMoreElements()) {
			Channel channel = (Channel) channels.nextElement();
			if (removeUser(channel, nick)) {
				String[] args = { nick, message };
				channel.append(IRCMessageFormat.getQuitMessage(args));
			}
		}
	}
	
	public void setChanop(Channel channel, String nick, boolean flag) {
		//このチャンネルの該当するノードを取り出す
		setUserMode(channel, nick, "@", flag);
	}
	/**
	 * The user node must exist; an operator keeps the "@" label because voice is applied only when
	 * the label does not start with '@'.
	 */
	public void setVoice(Channel channel, String nick, boolean flag) {
		//このチャンネルの該当するノードを取り出す
		MutableTreeNode treeNode = this.getChannelTreeNode(channel);
		MutableTreeNode childNode = getUserNode(treeNode, nick);
		
		char head = childNode.toString().charAt(0);
		//ユーザーノードを置き換える(ボイス)
		if(head != '@'){
			setUserMode(channel, nick, "+", flag);
		}
	}

	/**
	 * Remove-then-append means the renamed or re-moded user moves to the end of the channel's
	 * list.
	 */
	private void changeUserNode(MutableTreeNode channel, MutableTreeNode oldNick, String newNick){
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(newNick);
		channel.remove(oldNick);
		channel.insert(node, channel.getChildCount());
		//ツリーモデルの構造を通知
		treeModel.reload(channel);
	}

	private void setUserMode(Channel channel, String nick, String mode, boolean change) {
		//このチャンネルに対する該当するノードを取り出す
		MutableTreeNode treeNode = getChannelTreeNode(channel);
		if (treeNode != null) {
			//このツリーノードから該当するユーザーノードを選ぶ
			MutableTreeNode childNode = this.getUserNode(treeNode, nick);
			if (childNode != null) {
				if(change){
					nick = mode + nick;
				}
				changeUserNode(treeNode, childNode, nick);
			}
		}
	}
	
	public void changeUser(IRC irc, String oldNick, String newNick){
		//あるIRCから所属するチャンネルを調べてから
		Enumeration channels = irc.getChannels();
		while (channels.hasMoreElements()) {
			Channel channel = (Channel) channels.nextElement();
			//このチャンネルに対する該当するノードを取り出す
			MutableTreeNode treeNode = this.getChannelTreeNode(channel);
			if (treeNode != null) {
				//このツリーノードから該当するユーザーノードを選ぶ
				MutableTreeNode childNode = getUserNode(treeNode, oldNick);
				if (childNode != null) {
					char head = childNode.toString().charAt(0);
					String fullNewNick = newNick;
					if (head == '@' || head == '+') {
						//ユーザーノードを置き換える@,+
						fullNewNick = "" + head + newNick;
					}
					//ユーザーノードを置き換える
					changeUserNode(treeNode, childNode, fullNewNick);
					//名前変更のメッセージを処理
					String[] args = { oldNick, newNick };
					channel.append(IRCMessageFormat.getNickMessage(args));
				}
			}
		}
	}
	/**
	 * Matches the bare, "@" or "+" form of the nick and returns the first node that matches.
	 */
	private MutableTreeNode getUserNode(MutableTreeNode treeNode, String nick) {
		Enumeration e = treeNode.children();
		while (e.hasMoreElements()) {
			MutableTreeNode childNode = (MutableTreeNode) e.nextElement();
			String user = childNode.toString();
			if (user.equals(nick)
				|| user.equals("@" + nick)
				|| user.equals("+" + nick)) {
				//ユーザーノード
				return childNode;
			}
		}
		return null;

	}
	private MutableTreeNode getChannelTreeNode(Channel channel) {
		return (MutableTreeNode)
				nodeTable.get(
				channel.getIRC().getServer() + channel.getName());
	}

	/**
	 * Only channels other than the one on screen feed the listen area, compared by name, with each
	 * message ending in CRLF.
	 */
	public void append(Channel channel, String text) {
		if (!channel.getName().equals(nowChannel.getName()))
			listenTA.append(text + CRLF);
	}

	private class TreeSelectionListenerImpl implements TreeSelectionListener {
		public void valueChanged(TreeSelectionEvent e) {
			TreePath path = e.getNewLeadSelectionPath();
			// When the selection is cleared, the old path is used so the view still has a target.
			if (path == null) {
				path = e.getOldLeadSelectionPath();
			}
			Object channel = "";
			Object server = "";
			// Path root/srv/#chan gives server "srv" and channel "#chan"; path root/srv gives
			// "srv" for both.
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

	private static class WindowListenerImpl extends WindowAdapter {
		private final Window window;

		private WindowListenerImpl(Window window) {
			this.window = window;
		}

		/**
		 * Delivered when the user closes the frame, before the frame's close operation runs.
		 */
		public void windowClosing(WindowEvent e) {
			window.exit();
		}
	}

	public void show() {
		frame.show();
	}

	//frame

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

	/**
	 * Disconnects first, then follows the frame's default close operation; DO_NOTHING_ON_CLOSE
	 * leaves the frame as it is.
	 */
	public void exit() {
		if (isConnected()) {
			Disconnection();
		}
		int close_op = frame.getDefaultCloseOperation();
		if (close_op == JFrame.HIDE_ON_CLOSE) {
			frame.hide();
		} else if (close_op == JFrame.DISPOSE_ON_CLOSE) {
			frame.dispose();
		} else if (close_op == JFrame.EXIT_ON_CLOSE) {
			System.exit(0);
		}
		// Reached unless System.exit ended the process.
		irc = null;

	}

}
