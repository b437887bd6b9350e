package jp.quadevex.jirc;

import java.awt.BorderLayout;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.quadevex.jirc.net.Channel;
import jp.quadevex.jirc.net.ChannelMode;
import jp.quadevex.jirc.net.IRC;
import jp.quadevex.jirc.text.IRCMessageFormat;

/**
 * 各チャンネルのウィンドウ
 */
class ChildWindow
extends JPanel
implements Channel {
  /**
   * Each appended line ends with CR LF, so the text area keeps a carriage return before every line
   * break.
   */
  private String CRLF = "\r\n";
	//チャンネル名
	private String name;
  //チャンネルモード
  private ChannelMode mode;
  //チャンネルトピック
  private String topic = "";
	//便利メソッド集用
	private IRC irc;
	//親クラス
	private final Window window;
	//自分でスクロールをかけるためにそのクラスの参照
	private JScrollBar scrollBar;
	//テキストエリア
	private JTextArea ta;
	//チャンネルログの自動スクロールをロックするフラグ
	private boolean barLock = false;

	/**
	 * コンストラクタ
	 * @param name String - チャンネル名
	 * @param irc IRC - 接続処理を担当する
	 * @param window Window - 親クラス
	 */
	ChildWindow(String name, IRC irc, final Window window) {
		// BorderLayout lets the scroll pane added below fill the whole panel.
		super(new BorderLayout());
		this.name = name;
		this.irc = irc;
		this.window = window;
    // The mode object is given this window, so it must be created after name and window are set.
    mode = new ChannelMode(this);
		//テキストエリア設定
		ta = getJTA(15, 10);
		//スクロールペインに入れる スクロールバーのポリシーも設定
		JScrollPane scrollPane = new JScrollPane(ta,
									 JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
									 JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		//スクロールバーをセット
		scrollBar = scrollPane.getVerticalScrollBar();

		//テキストエリアがスクロールの時、
		//つまり、自動スクロールがtrueの時のみON
		ChangeListener l = new ChangeListener() {
			// Fires on every scroll-model change. It jumps to the bottom only when append() has
			// just set barLock, then clears it so a later manual scroll is not pulled back.
			public void stateChanged(ChangeEvent e) {
				if (barLock) {
					scrollBar.setValue(scrollBar.getMaximum());
				}
				barLock = false;
			}
		};
		//Listen をつける
		scrollBar.getModel().addChangeListener(l);

		add(scrollPane, BorderLayout.CENTER);
		// Key handling for the log area comes from the parent window, so typing there goes through
		// the shared input handling.
		ta.addKeyListener(window.getKeyAdapter(ta));
    //文字入力が始まったら、選択中でなければ入力フィールドへフォーカスを移す
    ta.addInputMethodListener(new InputMethodListener() {
        public void inputMethodTextChanged(InputMethodEvent e) {
            // Focus moves only when nothing is selected, so selecting log text for copying is not
            // interrupted by input-method events.
            if (ta.getSelectedText() == null) {
                getJTextField().requestFocus();
            }
        }
        
        public void caretPositionChanged(InputMethodEvent e) {
        }
    });
	}
    
    /**
     * 親クラスの入力フィールドを返す
     */
    JTextField getJTextField() {
        return window.getJTextField();
    }
    
  /** 接続を返す */
  public IRC getIRC() {
    return irc;
  }
  
	/**
	 * テキストエリア生成メソッド
	 * @param r テキストエリアの行数
	 * @param c テキストエリアの列数
	 * @return テキストエリア
	 */
	private JTextArea getJTA(int r, int c) {
		//テキストエリア
		JTextArea ta = new JTextArea(r, c);
		//自動改行
		ta.setLineWrap(true);
		//編集不可
		ta.setEditable(false);
		return ta;
	}

	/**
	 * 表示する文字列をチャンネルウィンドウに追加する
	 * @param message 表示する文字列
	 */
	public void append(String message) {
		//バーの現在値+可視範囲が最大値と合った時は、つまり最後にスクロールした時は
		//トグル値セット
		if ((scrollBar.getValue() +
				 scrollBar.getVisibleAmount() ==
				 scrollBar.getMaximum())) {
			//自動スクロール
			barLock = true;
		}
		else {
			//自動スクロールしない
			barLock = false;
		}
		//時刻付きでメッセージをテキストエリアに追加
		ta.append(getTime() + " " + message + CRLF);
	}

	/**
	 * 現在の時間を返す
	 * @return 現在の時間
	 */
	private String getTime() {
		// This builds a new formatter on every call. SimpleDateFormat is not thread-safe, so
		// sharing one instance would need care. An example output is "09:05".
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		return formatter.format(new Date());
	}

	/**
	 * チャンネル名を返す
	 * @return チャンネル名
	 */
	public String toString() {
		return name;
	}

	/**
	 * チャンネル名を設定する
	 * @param name チャンネル名
	 */
	void setChannelName(String name) {
		// Renaming only changes the text shown by toString(). The window is then asked to refresh
		// its title and topic display.
		this.name = name;
		//そのウィンドウがアクティブならば表示をかえる
		window.setTopic();
	}
    
    /**
     * 【チャンネル】
     * チャンネルモードを返す
     * @return モード
     */
    public ChannelMode getMode() {
        return mode;
    }
    
    /**
     * 【チャンネル】
     * チャンネルモードをセット
     * @param nick モード設定者
     * @param modeString モード
     */
    public void setMode(String nick, String modeString) {
        // The arguments are ordered as setter, channel and mode string, which is the order
        // IRCMessageFormat.getModeMessage receives them.
        String[] args = new String[] {nick, name, modeString};
        //メッセージ生成
        append(IRCMessageFormat.getModeMessage(args));
        // The message is logged before the flags change. Parsing happens in the one-argument
        // overload.
        setMode(modeString);
    }
    
    /**
     * 【チャンネル】
     * チャンネルモードをセット
     * 実際の処理はここ
     * @param modeString モード
     */
    public void setMode(String modeString) {
        //フラグ
        boolean flag = false;
        //+ - ...
        String modes = modeString;
        //モードが複数ある
        Vector value = null;
        //バリューのカウンタ
        int valueCount = 0;
        
        //複数ある場合分解
        if (modeString.indexOf(' ') > 0) {
            // For a string like "+ol nick 10", modes becomes "+ol" and value becomes ["nick",
            // "10"]. The letters take their parameters from value in left-to-right order.
            value = new Vector();
            StringTokenizer st = new StringTokenizer(modeString, " ", false);
            //モード以外を排除
            modes = st.nextToken().trim();
            //値を格納
            while (st.hasMoreTokens()) {
                value.add(st.nextToken().trim());
            }
        }
        
        //オプション一つずつチェック
        for (int i = 0; i < modes.length(); i++) {
            // A '+' or '-' sets the direction for every letter after it until the next sign.
            // Letters that appear before any sign are applied as removals because flag starts
            // false.
            switch (modes.charAt(i)) {
                case '+':
                    flag = true;
                    break;
                case '-':
                    flag = false;
                    break;
                case 'a':
                    //anonymous
                    mode.setAnonymous(flag);
                    break;
                case 'i':
                    //invite
                    mode.setInvite(flag);
                    break;
                // k always takes a parameter, whether it is set or removed. If there are no
                // parameters, value is null and the call throws NullPointerException. If there are
                // too few, it throws an index exception.
                case 'k':
                    //keyword
                    mode.setKeyword((String)value.get(valueCount++), flag);
                    break;
                // l takes a parameter only when it is being set. When it is removed (-l), the limit
                // is cleared and valueCount is not advanced, so the next letter still gets the
                // correct parameter.
                case 'l':
                    //limit
                    mode.setLimit(flag ? (String)value.get(valueCount++) : null, flag);
                    break;
                case 'm':
                    //moderation
                    mode.setModeration(flag);
                    break;
                case 'n':
                    //notice
                    mode.setNotice(flag);
                    break;
                // o and v each take one nick from value and change the user list through the
                // window. They do not touch the ChannelMode object.
                case 'o':
                    //chanop
                    setChanop((String)value.get(valueCount++),
                              flag);
                    break;
                case 'p':
                    //private
                    mode.setPrivate(flag);
                    break;
                case 'r':
                    //reop
                    mode.setReop(flag);
                    break;
                case 's':
                    //secret
                    mode.setSecret(flag);
                    break;
                case 't':
                    //topic
                    mode.setTopic(flag);
                    break;
                // b, e and I (ban, ban exception and invite exception) are not kept, but their mask
                // is taken so that the letters after them get their own parameters.
                case 'b':
                case 'e':
                case 'I':
                    valueCount++;
                    break;
                // Letters not listed here are ignored and take no parameter.
                case 'v':
                    //voice
                    setVoice((String)value.get(valueCount++), flag);
            }
        }
        //そのウィンドウがアクティブならば表示をかえる
        window.setTopic();
    }

    /**
     * 【チャンネル】
     * チャンネルのトピックを持っているかどうか
     * @return boolean 持っていればtrue
     */
    public boolean hasTopic() {
        // Only the empty string counts as no topic. A null topic set through setTopic would make
        // this throw.
        if (topic.equals("")) {
            return false;
        }
        else {
            return true;
        }
    }
    
	/**
     * 【チャンネルの】
     * チャンネルトピックをセットする
     * @param topic チャンネルトピック
	 */
  public void setTopic(String topic) {
    this.topic = topic;
	  //そのウィンドウがアクティブならば表示をかえる
	  window.setTopic();
  }
    
    /**
     * 【チャンネルの】
     * チャンネルトピックを返す
     * @return チャンネルトピック
     */
    public String getTopic() {
      return topic;
    }
    

	/**
	 * テキストエリアに文字列を追加する
	 * @param message 表示する文字列
	 */
	public void writeMessage(String message) {
		// Message routing is left to the window, which uses the channel name to find the target.
		window.writeMessage(name, message);
	}

	/**
	 * ユーザーリストにユーザーを追加する
	 * @param nick ニックネーム
	 */
	public void addUser(String nick) {
		window.addUser(this, nick);
	}

	/**
	 * ユーザーをユーザーリストから削除する
	 * @param nick ニックネーム
	 */
	public void removeUser(String nick) {
		window.removeUser(this, nick);
	}

    /**
     * 【チャンネルの】
     * チェンロプを与えるニックネーム
     * @param nick ニックネーム
     * @param flag チェンロプを与えるか取り上げるか
     */
    public void setChanop(String nick,
                          boolean flag) {
        window.setChanop(this, nick, flag);
    }
    
    /**
     * 【チャンネルの】
     * ボイスを与えるニックネーム
     * @param nick ニックネーム
     * @param flag ボイスを与えるか取り上げるか
     */
    public void setVoice(String nick,
                         boolean flag) {
        window.setVoice(this, nick, flag);
    }

}
