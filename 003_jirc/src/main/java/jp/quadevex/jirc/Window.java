/*
 * Builds the Swing client window on top of AbstractClient: a tree of servers, channels and users
 * on the left, a card panel with one ChildWindow per channel above a shared log area, and an input
 * field. WindowTreeModel drives the UI. Its addParentWindow and addChannel call back into
 * setChannel, which adds the card under the key "channel name plus connection date", shows it and
 * makes it the current channel. getIRC, getNowChannel and the frame title all read that current
 * channel. Text typed in the field goes to the current channel, and the user, nick and mode
 * methods rewrite the user nodes in the tree. Closing the frame runs exit, which disconnects and
 * then follows the frame's close operation.
 */
package jp.quadevex.jirc;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import jp.quadevex.jirc.net.AbstractClient;
import jp.quadevex.jirc.net.Channel;
import jp.quadevex.jirc.net.IRC;
import jp.quadevex.jirc.text.IRCMessageFormat;

/**
 * IRCクライアントのWindow部分を提供します。
 **/
public class Window extends AbstractClient {
    /*** ウィンドウのタイトルです。 ***/
    private String applName = "jIRC"; 
    
    /*** チャンネルです。 ***/
    private Channel nowChannel = null;
    
    /*** 改行文字です。 ***/
    private final String CRLF = "\r\n";
    
    /*** フレームです。 ***/
    private JFrame frame = new JFrame();
    
    /*** スレッドの受信MSGを表示します。 ***/
    private JTextArea listenTA = new JTextArea();
    
    /**
     * Input field for the current channel; it is cleared after every Enter, whether or not
     * anything was sent.
     */
    JTextField tf = new JTextField();

    private JSplitPane splitPane;
    
    /**
     * Vertical bar of the log area; a listener set in init keeps it at its maximum.
     */
    private JScrollBar scrollBar;

    private JTree tree;  
    
    /**
     * Cards are keyed by channel name plus connection date, so the same channel name on two
     * connections gets two separate cards.
     */
    private CardLayout cardLayout = new CardLayout();
    
    private  JPanel cardPanel   = new JPanel(cardLayout);
    
    /**
     * Created on the first call to Connection() and reused after that.
     */
    private ConnectionDialog connectionDialog = null;

    /**
     * Built with this window so that its add methods can call setChannel back.
     */
    private WindowTreeModel windowTreeModel = new WindowTreeModel(this);
    
    /**
     * Frame mode: closing the frame runs exit through WindowListenerImpl.
     */
    public Window() {
        frame.addWindowListener(new WindowListenerImpl(this));
        frame.setSize(500, 350);
        init(frame.getContentPane());
    }
    /**
     * Applet mode: the UI is placed in the applet's content pane, no window listener is added, and
     * title and menu calls still act on the unshown frame.
     */
    public Window(JApplet applet) {
        applet.setSize(640, 480);
        init(applet.getContentPane());
    }
    
    /*** コネクション接続ダイアログを表示します。 ***/
    public void Connection() {
        // The first call only builds the dialog; later calls show the same instance again.
        if (connectionDialog == null) {
            connectionDialog = new ConnectionDialog(this);
        } else {
            connectionDialog.show();
        }
    }
    
    /**
     * コネクション接続します。
     * @param server 接続するサーバーです。
     * @param port ポートです。
     * @param nick ニックネームです。
     * @param user ユーザーIDです。
     * @param passwd サーバのパスワード名です。
     * @param channels 接続するチャンネル名です。
     * @return 接続したIRCです。失敗の場合はnullを返します。
     **/
    public IRC Connection(String server, int port, String nick, String user, String passwd, String channels) {
        // Channels are joined only when a connection was returned.
        IRC irc = Connection(server, port, nick, user, passwd);
        if (irc != null) {
            super.setJOIN(channels);
        }
        return irc;
    }
    
    /**
     * コネクション接続します。
     * @param server 接続するサーバーです。
     * @param port ポートです。
     * @param nick ニックネームです。
     * @param user ユーザーIDです。
     * @param passwd サーバのパスワード名です。
     * @return 接続したIRCです。失敗の場合はnullを返します。
     **/
    public IRC Connection(String server, int port, String nick, String user, String passwd) {
        // Stays null when super.Connection throws, so callers get null for a failed connect.
        IRC irc = null;
        try {
            try {
                irc = super.Connection(server, port, nick, user, passwd);
                listenTA.setText("");
                // The divider was placed while no channel card was there; it moves to the cards' size.
                splitPane.resetToPreferredSizes();
                frame.pack();
                // In applet mode the UI is not in the frame: the applet's pane is laid out again,
                // or the server tree keeps the width it had with no nodes.
                splitPane.getParent().validate();
            } catch (Exception e) {
                // The error is shown in a dialog by setException, and the connection is then
                // closed.
                setException(e);
                super.close();
            }
        } catch (Throwable t) {
            // エラー処理中の例外は無視します。
        }
        return irc;
    }
    
    /**
     * 接続状態を設定します。
     * @param irc 対象のIRC接続です。
     * @param flag 接続状態です。trueの場合は接続されている状態となります。
     **/
    public void setConnection(IRC irc, boolean flag) {
        // Only the current channel's connection updates the menu bar; the cast needs an IRCMenuBar
        // to have been set through setJMenuBar.
        if (getIRC().equals(irc)) {
            IRCMenuBar bar = (IRCMenuBar) frame.getJMenuBar();
            bar.setConnected(flag);
        }
    }
    
    /**
     * コンポーネントを初期化します。
     **/
    private void init(Container container) {
        // With the root hidden, server nodes are the top rows. A selected path has 2 elements for
        // a server, 3 for a channel and 4 for a user.
        tree = new JTree(windowTreeModel);
        tree.addTreeSelectionListener(new TreeSelectionListenerImpl());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setRootVisible(false);
 
        listenTA.setLineWrap(true);
        listenTA.setWrapStyleWord(true);
        listenTA.setEditable(false);
        
        JScrollPane listenPane = new JScrollPane(listenTA, 
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        JScrollPane treePane = new JScrollPane(tree, 
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        scrollBar = listenPane.getVerticalScrollBar();
        
        // Every change of the bar's model jumps the bar to its maximum, so the log stays on its
        // newest line as text is appended.
        ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                scrollBar.setValue(scrollBar.getMaximum());
            }
        };
        
        scrollBar.getModel().addChangeListener(listener);

        JPanel panel = new JPanel(new BorderLayout());
        
        
        // レイアウトを設定します。
        panel.add(tf, BorderLayout.NORTH);
        panel.add(listenPane, BorderLayout.CENTER);
        
        // Channel cards go on top; the input field and the shared log go below.
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, cardPanel, panel); 

        // These BorderLayout constraints rely on the default BorderLayout of the JFrame and
        // JApplet content panes.
        container.add(splitPane, BorderLayout.CENTER);
        container.add(treePane, BorderLayout.WEST);

        container.setVisible(true);
       
        // listenTAでのキー入力時に入力欄へフォーカスを移します。
        listenTA.addKeyListener(getKeyAdapter(listenTA));
        tf.requestFocus();
        tf.addActionListener(new ChildWindowInputListener());
    }
    
    /**
     * In keyPressed, focus moves to the input field only when no text is selected, so pressing
     * keys over a selection keeps focus in the log; any typed character moves focus to the field.
     */
    KeyAdapter getKeyAdapter(JTextArea ta) {
        KeyAdapter adapter = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (ta.getSelectedText() == null) {
                    tf.requestFocus();
                }
            }
            public void keyTyped(KeyEvent e) {
                tf.requestFocus();
            }
        };
        
        return adapter;
    }

    /**
     * Send failures are shown to the user and close the connection instead of reaching the caller.
     */
    public void writeMessage(String channel, String message) {
        try {
            super.writeMessage(channel, message);
        } catch (Exception ex) {
            setException(ex);
            super.close();
        }
    }

    /**
     * チャンネルを設定します。
     * @param cw 設定するチャンネルのウィンドウです。
     **/
    void setChannel(ChildWindow cw) {
        // This key must match the one setNowChannel builds, or cardLayout.show finds no card to
        // show.
        cardPanel.add(cw.toString() + cw.getIRC().getDate(), cw);
        cardLayout.show(cardPanel, cw.toString() + cw.getIRC().getDate());
        windowTreeModel.reload();
        setNowChannel(cw);
    }
    
    /**
     * チャンネルを設定します。
     * @param name 設定するチャンネル名。
     **/
    void setChannel(String name) {
        // The cast needs the connection's channels to be ChildWindow instances, which makeChannel
        // and makeServerChannel create.
        setChannel((ChildWindow) getIRC().getChannel(name));
    }
    
    /**
     * チャンネルを削除します。
     * @param channel 削除するチャンネルです。
     **/
    public void removeChannel(Channel channel) {
        // The tree model also takes the channel's card out of the card panel, through
        // removeWindow.
        windowTreeModel.removeChannel(channel);
    }

    /**
     * ウィンドウを削除します。
     * @param cw 削除するウィンドウです。
     **/
     void removeWindow(ChildWindow cw) {
        cardPanel.remove(cw);
     }
    /**
     * ウィンドウを選択します。
     * @param channel 選択するチャンネルです。
     **/
    void setNowChannel(Channel channel) {
        // The key uses the channel's current name, so after a rename the card must be added again
        // under the new name, as changeUser does through setChannel.
        cardLayout.show(cardPanel, channel.toString() + channel.getIRC().getDate());
        nowChannel = channel;
        setTopic();
        // Row 0 is the first server node, because the root is hidden.
        tree.expandRow(0);
    }

    /**
     * 現在のコネクションを返します。
     **/
    public IRC getIRC() {
        // The connection comes from the current channel, so this is null until the first card is
        // shown.
        if (nowChannel == null) {
            return null;
        } else {
            return nowChannel.getIRC(); 
        }
    }
    
    /**
     * 現在のチャンネルを返します。
     **/
    public Channel getNowChannel() {
        return nowChannel;
    }

    /**
     * サーバーのチャンネルを返します。
     **/
    public Channel getNowServer() {
        return windowTreeModel.getNowServer();
    }
    
    /**
     * タイトルを設定します。
     **/
    public void setTopic() {
        String title = "";
        if (nowChannel != null) {
            // The title becomes "<name> <mode> <topic> - jIRC"; with no current channel it is just
            // "jIRC".
            title += nowChannel.toString() + " " + nowChannel.getMode().toString() + " " + nowChannel.getTopic() + " - ";
        }
        setTopic(title);
    }

    public void addUser(Channel channel, String nick) {
        windowTreeModel.addUser(channel, nick);
    }
    
    public Channel makeChannel(IRC irc, String name) {
        // Adding the window to the tree also shows it and makes it current, through setChannel.
        ChildWindow cw = new ChildWindow(name, irc, this);
        windowTreeModel.addChannel(cw);
        return cw;
    }
    
    public Channel makeServerChannel(IRC irc, String name) {
        ChildWindow cw = new ChildWindow(name, irc, this);
        // Disconnected servers are cleared from the tree first; then the new server node is added
        // and shown.
        windowTreeModel.removeParentWindow();
        windowTreeModel.addParentWindow(cw);
        return cw;
    }

    public boolean removeUser(Channel channel, String nick) {
        return windowTreeModel.removeUser(channel, nick);
    }
    
    
    /**
     * ユーザを切断します。
     * @param irc IRC接続です。
     * @param nick ニックネーム名です。
     **/
    public void removeUser(IRC irc, String nick, String message) {
        Enumeration channels = irc.getChannels();
        while (channels.hasMoreElements()) {
            Channel channel = (Channel) channels.nextElement();
            // A private channel named after the nick gets the quit message without having a user
            // node. Channels where the user node was removed get it too.
            if (channel.toString().equals(nick) || removeUser(channel, nick)) {
                String[] args = {nick, message};
                channel.append(IRCMessageFormat.getQuitMessage(args));
            }
        }
    }
    
    public void setChanop(Channel channel, String nick, boolean flag) {
        // Passing false rewrites the node to the bare nick, which also removes a '+' prefix.
        windowTreeModel.setUserMode(channel, nick, "@", flag);
    }
    
    public void setVoice(Channel channel, String nick, boolean flag) {
        MutableTreeNode childNode = windowTreeModel.getUserNode(windowTreeModel.getChannelTreeNode(channel), nick);
        // Voice changes are ignored for a user shown with '@', so a node carries at most one
        // prefix.
        char head = childNode.toString().charAt(0);
        if (head != '@') {
            windowTreeModel.setUserMode(channel, nick, "+", flag);
        }
    }

    public void changeUser(IRC irc, String oldNick, String newNick) {
        Enumeration channels = irc.getChannels();
        while (channels.hasMoreElements()) {
            Channel channel = (Channel) channels.nextElement();
            // Null for channels that have no tree node. Those are skipped unless they are a
            // private channel named after the old nick.
            MutableTreeNode treeNode = windowTreeModel.getChannelTreeNode(channel);
            // 相手の名前のプライベートチャンネルの場合、名前を変える
            if (channel.toString().equals(oldNick)) {
                // The channel is taken out of the connection before the rename and put back after
                // it. addChannel then gives it a tree node and a card under the new name.
                ChildWindow window = (ChildWindow) channel;
                irc.removeChannel(channel);
                window.setChannelName(newNick);
                irc.addChannel(channel);
                windowTreeModel.addChannel(window);
                
                setChannel(window);

                String[] args = {oldNick, newNick};
                channel.append(IRCMessageFormat.getNickMessage(args));
            } else if (treeNode != null) {
                MutableTreeNode childNode = windowTreeModel.getUserNode(treeNode, oldNick);
                if (childNode != null) {
                    char head = childNode.toString().charAt(0);
                    String fullNewNick = newNick;
                    // The mode prefix carries over to the new nick: "@alice" renamed to bob
                    // becomes "@bob".
                    if (head == '@' || head == '+') {
                        fullNewNick = head + newNick;
                    }
                    windowTreeModel.changeUserNode(treeNode, childNode, fullNewNick);
                    String[] args = {oldNick, newNick};
                    channel.append(IRCMessageFormat.getNickMessage(args));
                }
            }
        }
    }


    public void append(Channel channel, String text) {
        // Lines for the shown channel are not copied into the log; lines with no channel, or for
        // another channel, collect here.
        if (channel == null || !channel.equals(nowChannel)) {
            listenTA.append(text + CRLF);
        }
    }

    /**
     * フレームを表示します。
     **/
    public void show() {
        frame.show();
    }
    
    /**
     * ツールキットを返します。
     **/
    public Toolkit getToolkit() {
        return frame.getToolkit();
    }
    
    /**
     * コンポーネントのサイズを返します。
     **/
    public Dimension getSize() {
        return frame.getSize();
    }
    
    public void setLocation(int x, int y) {
        frame.setLocation(x, y);
    }
    
    public void setJMenuBar(JMenuBar menubar) {
        frame.setJMenuBar(menubar);
    }
    
    public void setDefaultCloseOperation(int close) {
        frame.setDefaultCloseOperation(close);
    }
    
    private void setTopic(String message) {
        frame.setTitle(message + applName);
    }

    /**
     * 終了します。
     **/
    public void exit() {
        
        if (isConnected()) {
            Disconnection();
        }
        int closeOperation = frame.getDefaultCloseOperation();
        // Follows the frame's close operation; with DO_NOTHING_ON_CLOSE the frame stays open after
        // disconnecting.
        if (closeOperation == JFrame.HIDE_ON_CLOSE) {
            frame.hide();
        } else if (closeOperation == JFrame.DISPOSE_ON_CLOSE) {
            frame.dispose();
        } else if (closeOperation == JFrame.EXIT_ON_CLOSE) {
            System.exit(0);
        }
    }
    
    public JTextField getJTextField() {
        return tf;
    }
    
    /**
     * 例外を設定します。
     * @param e 設定する例外です。
     **/
    public void setException(Exception e) {
        // A null parent places the message dialog on the default frame instead of this window.
        JOptionPane.showMessageDialog(null, e.getLocalizedMessage());
        super.setException(e);
    }
    
    /** EventListener **/

    /*** WindowListener操作のアダプタです。 ***/
    private static class WindowListenerImpl extends WindowAdapter {
        private final Window window;

        private WindowListenerImpl(Window window) {
            this.window = window;
        }

        /**
         * Fires when the user closes the frame, before the frame's close operation runs.
         */
        public void windowClosing(WindowEvent we) {
            window.exit();
        }
    }

    /*** ツリーを選択します。 ***/
    private class TreeSelectionListenerImpl
        implements TreeSelectionListener {

        public void valueChanged(TreeSelectionEvent e) {
            // Clearing the selection leaves the new lead path null, so the previous path is used
            // and its channel is shown again.
            TreePath path = e.getNewLeadSelectionPath();
            if (path == null) {
                path = e.getOldLeadSelectionPath();
            }
            Object channel = null;
            int count = path.getPathCount();
             
            // Paths shorter than 4 end at a server or channel node whose user object is its
            // ChildWindow; a user node leaves the current channel unchanged.
            if (count < 4) {  
                channel = path.getPath()[path.getPathCount() - 1];
            } else {
                channel = path.getPath()[1];
            }
            
            if (count < 4) {
                DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) channel;
                Channel nowChannel = (Channel) dmt.getUserObject();
                setNowChannel(nowChannel);
            }
            tf.requestFocus();
        }
    }
    
    private class ChildWindowInputListener
        implements ActionListener {
        
        private final char LF = '\n';
        
        public void actionPerformed(ActionEvent ae) {
            String text = tf.getText();
            // Before a channel is shown there is nowhere to send the text.
            if (!text.equals("") && getNowChannel() != null) {
                // Splitting happens only when a newline follows at least one character.
                // StringTokenizer skips empty pieces, so "a\n\nb" sends "a" and then "b".
                if (text.indexOf(LF) > 0) {
                    StringTokenizer st = new StringTokenizer(text, "\n");
                    while (st.hasMoreTokens()) {
                        getNowChannel().writeMessage(st.nextToken());
                    }
                } else {
                    getNowChannel().writeMessage(text);
                }
            }
            tf.setText("");
        }
    }
}
