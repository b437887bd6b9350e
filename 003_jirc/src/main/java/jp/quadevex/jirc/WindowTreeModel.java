/*
 * Keeps the tree shown on the left of Window: a hidden root, one node per server window, that
 * server's channel windows below it, and each channel's nicks below those, with '@' or '+' marking
 * modes. Two tables find nodes without walking the tree: serverTable maps a server window's name
 * to the window, and nodeTable maps a server name to its node and "server name plus channel name"
 * to a channel node. addParentWindow must run for a server before addChannel runs for its
 * channels. Both call Window.setChannel to show the new card, and every change ends with reload so
 * the JTree redraws.
 */
package jp.quadevex.jirc;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import jp.quadevex.jirc.net.Channel;

/**
 * IRCクライアントのウィンドウ部分のツリーモデルを提供します。
 **/
class WindowTreeModel extends DefaultTreeModel {
    /*** ルートノードです。 ***/
    private static MutableTreeNode rootNode = new DefaultMutableTreeNode();
    
    /*** サーバのハッシュテーブルです。 ***/
    private Hashtable serverTable = new Hashtable();
    /**
     * Keys are getServer() for a server node and getServer() plus the channel name for a channel
     * node.
     */
    private Hashtable nodeTable = new Hashtable();
    private Window window;
    
    /**
     * ツリーモデルを構築します。
     * @param window Windowです。
     **/
    public WindowTreeModel(Window window) {
        // The root is static, so every instance of this model builds on the same root node.
        super(rootNode);
        this.window = window;
    }
    

    public synchronized void addParentWindow(ChildWindow cw) {
        MutableTreeNode treeNode = new DefaultMutableTreeNode(cw);
        rootNode.insert(treeNode, rootNode.getChildCount());
        // Keyed by server name here, while serverTable uses the window's own name; getNowServer
        // reads both.
        nodeTable.put(cw.getIRC().getServer(), treeNode);
        serverTable.put(cw.toString(), cw);
        
        window.setChannel(cw);
        reload(rootNode);
    }
    
    public synchronized void removeParentWindow()  {
        Enumeration e = serverTable.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            ChildWindow cw = (ChildWindow) serverTable.get(name);
            
            // Only connections that are no longer up are dropped; connected servers keep their
            // nodes.
            if (!cw.getIRC().isConnected()) {
                String server = cw.getIRC().getServer();
                MutableTreeNode treeNode = (MutableTreeNode) nodeTable.get(server);
                // The server's channel nodes go with it, keyed as in addChannel.
                Enumeration channels = treeNode.children();
                while (channels.hasMoreElements()) {
                    // Each child is a channel node whose text is its channel's name, so this
                    // rebuilds the key that addChannel stored.
                    nodeTable.remove(server + channels.nextElement());
                }
                rootNode.remove(treeNode);
                nodeTable.remove(server);
                serverTable.remove(name);
            }
        }
        reload(rootNode);
    }
    
    public synchronized void addChannel(ChildWindow cw) {
        // Null unless addParentWindow has already run for this connection's server.
        MutableTreeNode serverNode = (MutableTreeNode) nodeTable.get(cw.getIRC().getServer());
        MutableTreeNode treeNode = new DefaultMutableTreeNode(cw);
        serverNode.insert(treeNode, serverNode.getChildCount());
        nodeTable.put(cw.getIRC().getServer() + cw, treeNode);
        
        window.setChannel(cw);
        reload(serverNode);
    }

    public void removeChannel(Channel channel) {
        MutableTreeNode treeNode = (MutableTreeNode) nodeTable.get(channel.getIRC().getServer() + channel);
        if (treeNode != null) {
            nodeTable.remove(channel.getIRC().getServer() + channel);
            MutableTreeNode serverNode = (MutableTreeNode) nodeTable.get(channel.getIRC().getServer());
            serverNode.remove(treeNode);
            // When serverTable holds no entry for the channel, the channel itself is the card
            // removed.
            ChildWindow cw = (ChildWindow) serverTable.get(channel);
            if (cw == null) {
                cw = (ChildWindow) channel;
            }
            window.removeWindow(cw);
            reload(rootNode);
        }
    }
    
    void renameChannel(Channel channel, String newName) {
        ChildWindow childWindow = (ChildWindow) channel;
        // The channel's node is keyed by its name, so the key follows the new name.
        Object treeNode = nodeTable.remove(channel.getIRC().getServer() + channel);
        childWindow.setChannelName(newName);
        if (treeNode != null) {
            nodeTable.put(channel.getIRC().getServer() + channel, treeNode);
        }
    }
    
    public Channel getNowServer() {
         Channel nowChannel = window.getNowChannel();
         // A server window is found by its own name. For any other channel, the server name is
         // tried next, which finds an entry only when the server window is named after its server.
         Channel channel = (Channel) serverTable.get(nowChannel.toString());
         if (channel == null) {
            channel = (Channel) serverTable.get(nowChannel.getIRC().getServer());
         }
         return channel;
    }
    
    public void addUser(Channel channel, String nick) {
        MutableTreeNode treeNode = getChannelTreeNode(channel);

        if (treeNode != null) {
            // Only an exact match on the node text counts, prefix included.
            if (!hasUser(treeNode, nick)) {
                treeNode.insert(new DefaultMutableTreeNode(nick), treeNode.getChildCount());
                reload(treeNode);
            }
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
        } else {
            return false;
        }
    }
   
    private boolean hasUser(MutableTreeNode treeNode, String nick) {
        Enumeration e = treeNode.children();
        
        if (e != null) {
            while (e.hasMoreElements()) {
                MutableTreeNode childNode = (MutableTreeNode) e.nextElement();
                String user = childNode.toString();
                if (user.equals(nick)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }
    
    void changeUserNode(MutableTreeNode parentNode, MutableTreeNode childNode, String newNick) {
        MutableTreeNode node = new DefaultMutableTreeNode(newNick);
        // The new node goes at the end, so a renamed or mode-changed user moves to the bottom of
        // its channel.
        parentNode.remove(childNode);
        parentNode.insert(node, parentNode.getChildCount());
        reload(parentNode);
    }
   
    MutableTreeNode getUserNode(MutableTreeNode treeNode, String nick) {
        Enumeration e = treeNode.children();
        
        // Matches the bare nick, or the nick with an '@' or '+' prefix; the first match wins.
        while (e.hasMoreElements()) {
            MutableTreeNode childNode = (MutableTreeNode) e.nextElement();
            String user = childNode.toString();
            if (user.equals(nick)) {
                return childNode;
            }
            if (user.equals("@" + nick)) {
                return childNode;
            }
            if (user.equals("+" + nick)) {
                return childNode;
            }
        }
        return null;
    }
    
    void setUserMode(Channel channel, String nick, String mode, boolean changeMode) {
        MutableTreeNode treeNode = getChannelTreeNode(channel);
        if (treeNode != null) {
            MutableTreeNode childNode = getUserNode(treeNode, nick);
            if (childNode != null) {
                // With changeMode false, the node gets the bare nick, which removes any prefix.
                if (changeMode) {
                    nick = mode + nick;
                }
                changeUserNode(treeNode, childNode, nick);
            }
        }
    }

    
    MutableTreeNode getChannelTreeNode(Channel channel) {
        return (MutableTreeNode) nodeTable.get(channel.getIRC().getServer() + channel);
    }
}
