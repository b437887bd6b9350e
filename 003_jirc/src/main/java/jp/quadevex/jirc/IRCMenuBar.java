/*
 * Builds the main window's menus and routes each menu choice to a method on the parent Window. The
 * constructor assembles File, an optional Encoding menu, Command and Channel. The disconnect item
 * and the Command and Channel menus start disabled and are switched together by setConnected. Each
 * listener is a small inner class that uses only the window reference, except the encoding
 * listener, which also holds its encoding name.
 */
package jp.quadevex.jirc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

/**
 * jIRCのメニューバーです
 */
class IRCMenuBar
extends JMenuBar {
  //親クラス
	private Window window;
	/**
	 * These items are built while fields are initialized, before the constructor body runs. They
	 * are kept in fields so that getFileMenu can attach listeners and setConnected can enable the
	 * disconnect item.
	 */
	private JMenuItem connectionItem = new JMenuItem(getMessage("connection"));
	private JMenuItem disconnectionItem = new JMenuItem(getMessage("disconnection"));
	private JMenu commandMenu = null;
	private JMenu channelMenu = null;
	private boolean hasMenu = false;

	/**
	 * コンストラクタ
	 * @param window 親クラス
	 */
	IRCMenuBar(Window window) {
		this.window = window;
		if (!hasMenu) {
			// The command and channel menus are stored so that setConnected can toggle them, and
			// the order of the add calls sets their left-to-right order in the bar.
			commandMenu = getCommandMenu();
			channelMenu = getChannelMenu();
			add(getFileMenu());
			// The encoding menu is null when its names are not supported, and is then left out.
			JMenu encodingMenu = getEncodingMenu();
			if (encodingMenu != null) add(encodingMenu);
			add(commandMenu);
			add(channelMenu);
			hasMenu = true;
		}
	}

	/**
	 * メッセージを返す
	 * @param key メッセージのキー
	 * @return メッセージ
	 */
	private static String getMessage(String key) {
		return ClientMessage.getMessage(key);
	}

	/**
	 * ファイルメニューを返す
	 * @return ファイルメニュー
	 */
	private JMenu getFileMenu() {
		// The disconnect item stays disabled here until setConnected(true) is called.
		JMenu menu = new JMenu(getMessage("file"));
		menu.add(connectionItem);
		menu.add(disconnectionItem);
		menu.add(new JSeparator());
		setMenuItem(menu, getMessage("quit"))
				.addActionListener(new QuitActionImpl());
		connectionItem.addActionListener(new ConnectionActionImpl());
		disconnectionItem.addActionListener(new DisconnectionActionImpl());
		disconnectionItem.setEnabled(false);
		return menu;
	}

	/**
	 * エンコーディングメニューを生成する
	 * 存在しないenc名を指定しているとこかで引っかかる
	 */
	private JMenu getEncodingMenu() {
		//デフォルト
		JMenu menu = null;
		//properyから来たデフォルトのENC
		String encodingName = getMessage("encodingName");
		//propertyから来たENC選択肢のlist
		String encodingNames = getMessage("encodingNames");

		//propertyに記載指定がある場合 なければ null を戻す
		if (!encodingName.equals(encodingNames)) {
			//ボタングルプ
			ButtonGroup group = null;

			// Calling getBytes with the name as charset is a probe: it throws
			// UnsupportedEncodingException for an unknown charset, and then no Encoding menu is
			// shown at all.
			try {
				encodingName.getBytes(encodingName);
				group = new ButtonGroup();
				menu = new JMenu(getMessage("encoding"));
				setEncGroupMenuItem(menu, group, encodingName, true);
			}
			catch (UnsupportedEncodingException e) {
				JOptionPane.showMessageDialog(null, e.getLocalizedMessage());
				return null;
			}

			//複数設定されているとき
			if (encodingNames.indexOf(",") > 0) {
				// A comma after the first character marks a list. For example, default UTF-8 with
				// list UTF-8,Shift_JIS,EUC-JP gives UTF-8 selected, then Shift_JIS and EUC-JP. A
				// list that starts with a comma falls to the single-name branch below.
				StringTokenizer st = new StringTokenizer(encodingNames, ",");

				while (st.hasMoreTokens()) {
					String targetEncodingName = st.nextToken();

					// The default already has its item, so its name is skipped here to avoid a
					// second radio button; an unsupported name in a list drops only that item.
					if (!targetEncodingName.equals(encodingName)) {
						try {
							targetEncodingName.getBytes(targetEncodingName);
							setEncGroupMenuItem(menu, group,
																	targetEncodingName, false);
						}
						catch (UnsupportedEncodingException e) {
							JOptionPane.showMessageDialog(null, e.getLocalizedMessage());
							continue;
						}
					}
				}
				return menu;
			}

			//1つだけ設定されているとき
			try {
				// This handles a single name that differs from the default. For example, default
				// UTF-8 and list Shift_JIS gives two items. If the name is unsupported, the whole
				// menu, default item included, is dropped.
				encodingNames.getBytes(encodingNames);
				setEncGroupMenuItem(menu, group, encodingNames, false);
			}
			catch (UnsupportedEncodingException e) {
				JOptionPane.showMessageDialog(null, e.getLocalizedMessage());
				//ここに入るときはdefaultとunsupportedなので、nullで返しておく
				return null;
			}
		}
		// Reached with menu still null when encodingName equals encodingNames, so a list holding
		// only the default gives no Encoding menu.
		return menu;
	}

	/**
	 * エンコーディンググループ選択ボタンを生成する
	 * @return メニューアイテム
	 */
	private JRadioButtonMenuItem setEncGroupMenuItem(JMenu menu,
																									 ButtonGroup group,
																									 String text,
																									 boolean selected) {

		// The ButtonGroup keeps at most one encoding selected, and the item's listener passes its
		// own name to window.setENC when it is chosen.
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(text, selected);
		menu.add(item);
		group.add(item);
		item.addActionListener(new SelectedActionImpl(text));
		return item;
	}

	/** サーバコマンドメニューを生成する */
	private JMenu getCommandMenu() {
		JMenu menu = new JMenu(getMessage("command"));
		setMenuItem(menu, "NICK...")
			.addActionListener(new NickActionImpl());
		setMenuItem(menu, "JOIN...")
				.addActionListener(new JoinActionImpl());
		menu.setEnabled(false);
		return menu;
	}
    
    /**
     * チャンネルメニューを生成する
     */
    private JMenu getChannelMenu() {
        JMenu menu = new JMenu(getMessage("channel"));
        setMenuItem(menu, "PART")
            .addActionListener(new PartActionImpl());
        setMenuItem(menu, "TOPIC...")
            .addActionListener(new TopicActionImpl());
        menu.setEnabled(false);
        return menu;
    }
    
    /**
     * メニューアイテムを生成する
     * @return メニューアイテム
     */
    private JMenuItem setMenuItem(JMenu menu, String text) {
        JMenuItem item = new JMenuItem(text);
        menu.add(item);
        return item;
    }
    
    public void setConnected(boolean connected) {
        // The connect item is not changed here and stays enabled in either state.
        disconnectionItem.setEnabled(connected);
        commandMenu.setEnabled(connected);
        channelMenu.setEnabled(connected);
    }
    
    /** 接続 */
    private class ConnectionActionImpl
    implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            window.Connection();
        }
    }
    
    /** 切断 */
    private class DisconnectionActionImpl
    implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            // The menus are disabled before the window is told to disconnect, so they are already
            // off while the disconnect runs.
            setConnected(false);
            window.Disconnection();
        }
    }
    
    /** エンコーディング選択 */
    private class SelectedActionImpl
    implements ActionListener {
        private final String encoding;
        SelectedActionImpl(String encoding) {
            this.encoding = encoding;
        }
        public void actionPerformed(ActionEvent ae) {
            window.setENC(encoding);
        }
    }
    
    /** 終了 */
    private class QuitActionImpl
    implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            window.exit();
        }
    }
    
    /**
     * 【Command Menu】
     * チャンネルに参加します
     */
    private class JoinActionImpl
    implements ActionListener {
        /**
         * showInputDialog returns null when the dialog is cancelled, and that value goes to
         * setJOIN unchanged; the topic and nick prompts behave the same way.
         */
        public void actionPerformed(ActionEvent ae) {
            //入力して・・
            String channel = JOptionPane
                .showInputDialog("please input channel name");
            //決定・・
            window.setJOIN(channel);
        }
    }
    
    /**
     * 【Channel Menu】
     * いまのチャンネルから出ていきますか。
     */
    private class PartActionImpl
    implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            // Part and topic act on whatever channel window.getNowChannel reports at click time.
            window.setPART(window.getNowChannel());
        }
    }
    
    /**
     * 【Channel Menu】
     * いまのチャンネルのトピックを設定します
     */
    private class TopicActionImpl
    implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            //入力して・・
            String topic = JOptionPane
                .showInputDialog("please input channel topic");
            //送信・・
            window.setTOPIC(window.getNowChannel(), topic);
        }
    }
    
    /**
     * 【Command Menu】
     * ニックネームを変更します
     */
    private class NickActionImpl
    implements ActionListener {
      public void actionPerformed(ActionEvent ae) {
          //入力して・・
          String nick = JOptionPane
              .showInputDialog("please input new nick");
          //送信・・
          window.setNICK(nick);
      }
    }
}
