/*
 * Tree model behind the Window's navigation tree. The root holds one node per server, each server
 * node holds its channels, and each channel node holds user nicks, optionally prefixed @ or +.
 * nodeTable finds a server node by server name and a channel node by server name plus channel
 * name, while serverTable maps a server window's name to its ChildWindow. Adding a server or
 * channel node also asks the Window to show its card, and removing a channel asks it to drop the
 * card. Each change reloads the affected subtree so the JTree repaints.
 */
package jp.quadevex.jirc;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

class WindowTreeModel extends DefaultTreeModel {
	/**
	 * Static, so every instance of this model shares one root and its server nodes.
	 */
	private static DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
	private Hashtable serverTable = new Hashtable();
	/**
	 * Channel keys are a plain concatenation, e.g. server "s" and channel "#c" give "s#c".
	 */
	private Hashtable nodeTable = new Hashtable();
	private Window window;

	public WindowTreeModel(Window window) {
		super(rootNode);
		this.window = window;
	}

	public synchronized void addParentWindow(ChildWindow cw) {
		MutableTreeNode treeNode = new DefaultMutableTreeNode(cw.getName());
		rootNode.insert(treeNode, rootNode.getChildCount());
		// Keyed by the IRC's server name, while serverTable is keyed by the window name;
		// removeParentWindow uses both.
		nodeTable.put(cw.getIRC().getServer(), treeNode);
		serverTable.put(cw.getName(), cw);
		window.setChannel(cw);
		reload(rootNode);
	}

	public synchronized void removeParentWindow() {
		Enumeration e = serverTable.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			ChildWindow cw = (ChildWindow) serverTable.get(name);
			// Only entries whose IRC is no longer connected are removed; connected servers stay in
			// the tree.
			if (!cw.getIRC().isConnected()) {
				String serverName = cw.getIRC().getServer();
				MutableTreeNode treeNode =
					(MutableTreeNode) nodeTable.get(serverName);
				rootNode.remove(treeNode);
				nodeTable.remove(serverName);
				serverTable.remove(name);
			}
		}
		reload(rootNode);
	}

	public synchronized void addChannel(ChildWindow cw) {
		// Requires the server node to exist already, i.e. addParentWindow must have run for this
		// server.
		MutableTreeNode serverNode =
			(MutableTreeNode) nodeTable.get(cw.getIRC().getServer());
		MutableTreeNode treeNode = new DefaultMutableTreeNode(cw.getName());
		serverNode.insert(treeNode, serverNode.getChildCount());
		nodeTable.put(cw.getIRC().getServer() + cw.getName(), treeNode);
		window.setChannel(cw);
		reload(serverNode);
	}

	public void removeChannel(Channel channel) {
		MutableTreeNode treeNode =
			(MutableTreeNode) nodeTable.get(channel.getIRC().getServer() + channel.getName());
		if (treeNode != null) {
			nodeTable.remove(channel.getIRC().getServer() + channel.getName());
			MutableTreeNode serverNode =
				(MutableTreeNode) nodeTable.get(channel.getIRC().getServer());
			serverNode.remove(treeNode);
			window.removeWindow(channel);
			reload(rootNode);
		}
	}

	/**
	 * Looks up the current channel first, then its IRC's server name, in serverTable; returns null
	 * if neither matches.
	 */
	public Channel getNowServer() {
		Channel nowChannel = window.getNowChannel();
		Channel channel = (Channel) serverTable.get(nowChannel);
		if (channel == null) {
			channel = (Channel) serverTable.get(nowChannel.getIRC().getServer());
		}
		return channel;
	}

	public void addUser(Channel channel, String nick) {
		MutableTreeNode treeNode = getChannelTreeNode(channel);
		// The duplicate check compares whole labels, so "@a" and "a" count as different entries
		// here.
		if (!hasUser(treeNode, nick)) {
			treeNode.insert(
				new DefaultMutableTreeNode(nick),
				treeNode.getChildCount());
			reload(treeNode);
		}
	}

	public boolean removeUser(Channel channel, String nick) {
		MutableTreeNode treeNode = getChannelTreeNode(channel);

		if (treeNode == null) {
			return false;
		}

		MutableTreeNode userNode = getUserNode(treeNode, nick);
		if (userNode != null) {
			treeNode.remove(userNode);
			reload(treeNode);
			return true;
		}
		return false;
	}

	private boolean hasUser(MutableTreeNode treeNode, String nick) {
		Enumeration e = treeNode.children();
		if (e != null) {
			while (e.hasMoreElements()) {
				MutableTreeNode childNode = (MutableTreeNode) e.nextElement();
				if (childNode.toString().equals(nick)) {
					return true;
				}
			}
		}
		return false;
	}
	void changeUserNode(
		MutableTreeNode channel,
		MutableTreeNode oldNick,
		String newNick) {
		// Replaces the node rather than renaming it, so the user moves to the end of the channel's
		// list.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(newNick);
		channel.remove(oldNick);
		channel.insert(node, channel.getChildCount());
		reload(channel);
	}

	MutableTreeNode getUserNode(MutableTreeNode treeNode, String nick) {
		String user;
		Enumeration e = treeNode.children();
		while (e.hasMoreElements()) {
			MutableTreeNode childNode = (MutableTreeNode) e.nextElement();
			user = childNode.toString();
			// Matches the bare nick or the nick with an @ or + prefix, returning the first
			// matching node.
			if (user.equals(nick)
				|| user.equals("@" + nick) //$NON-NLS-1$
				|| user.equals("+" + nick)) { //$NON-NLS-1$
				return childNode;
			}
		}
		return null;
	}

	void setUserMode(
		Channel channel,
		String nick,
		String mode,
		boolean flag) {
		MutableTreeNode treeNode = getChannelTreeNode(channel);
		if (treeNode != null) {
			MutableTreeNode childNode = getUserNode(treeNode, nick);
			if (childNode != null) {
				// The label is rebuilt from the bare nick, so flag false drops any prefix, and
				// setting + on "@a" gives "+a".
				if (flag) {
					nick = mode + nick;
				}
				changeUserNode(treeNode, childNode, nick);
			}
		}
	}

	MutableTreeNode getChannelTreeNode(Channel channel) {
		return (MutableTreeNode) nodeTable.get(channel.getIRC().getServer() + channel.getName());
	}

	public ChildWindow getServerChildWindow(Channel channel) {
		return (ChildWindow) serverTable.get(channel.getName());
	}

	public ChildWindow getServerChildWindow(String name) {
		return (ChildWindow) serverTable.get(name);
	}
}
