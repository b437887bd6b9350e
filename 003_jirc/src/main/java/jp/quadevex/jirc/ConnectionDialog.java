/*
 * Collects server, port, nick, password and channel list in a dialog and hands them to the parent
 * Window to connect. The constructor loads the saved properties, builds the field grid and the
 * button row, then packs and shows itself. The connect button runs OKAction, which copies the
 * fields into the properties, starts the connection, hides the dialog and writes the file back.
 * Cancel only hides the dialog.
 */
package jp.quadevex.jirc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * サーバー接続に関するいろいろなものをこまめに設定
 * してくれるダイアログです
 */
class ConnectionDialog
extends JDialog {
	//プロパティー関係の定数
	private final String PROPERTIES = ".jIRC";
	/**
	 * Keys carry the file name as prefix, so the stored file holds entries such as .jIRC.server
	 * and .jIRC.port.
	 */
	private final String SERVER = PROPERTIES + ".server";
	private final String PORT = PROPERTIES + ".port";
	private final String NICK = PROPERTIES + ".nick";
	private final String CHANNELS = PROPERTIES + ".channels";
	//プロパティー
	private Properties properties = new Properties();
	//接続処理を行う親ウィンドウ
	private final Window client;
	//各フィールド
	private JTextField serverTextField;
	private JTextField portTextField;
	private JTextField nickTextField;
	private JPasswordField passwordField;
	private JTextField channelsTextField;

	/**
	 * コンストラクタ
	 * @param client Window - 接続処理を行う親ウィンドウ
	 */
	ConnectionDialog(Window client) {
		//クライアントウィンドウの参照を受け取る
		this.client = client;

		// The file is opened relative to the working directory, and try-with-resources closes it
		// whether or not load succeeds.
		try (FileInputStream in = new FileInputStream(PROPERTIES)) {
			//プロパティーロード
			properties.load(in);
		}
		//初めて起動する場合、もちろん持ってないから、デフォルトを設定
		catch (FileNotFoundException e) {
			// Defaults are set only when the file is absent, so getTextPanel finds a value for
			// every key on a first start; the port starts at 6667 and the rest are empty.
			properties.setProperty(SERVER, "");
			properties.setProperty(PORT, "6667");
			properties.setProperty(NICK, "");
			properties.setProperty(CHANNELS, "");
		}
		catch (Exception e) {
			// Any other read failure is only printed; a key that is then missing gives null, and
			// the matching field starts empty.
			e.printStackTrace();
		}

		//テキストエリア
		getContentPane().add(getTextPanel(), BorderLayout.EAST);
		//ボタン
		getContentPane().add(getButtonPanel(), BorderLayout.SOUTH);
		//ダイアログの大きさを設定
		pack();
		//表示する
		show();
		//サーバーフィールドにフォーカスをセット
		serverTextField.requestFocus();
	}

	/**
	 * 入力フィールドを返します
	 * @return JTextFieldの入ったJPanel
	 */
	private JPanel getTextPanel() {
		// One GridBagConstraints object is reused for every cell. addComponent overwrites only
		// insets and grid position, so fill BOTH set here applies to all ten components.
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;

		//入力フィールドなど
		serverTextField = new JTextField(properties.getProperty(SERVER), 20);
		// Only the server field is given a width of 20 columns; with fill BOTH the other fields
		// stretch to that column's width.
		portTextField = new JTextField(properties.getProperty(PORT));
		nickTextField = new JTextField(properties.getProperty(NICK));
    
    //パスワードフィールド(保存はしない)
    passwordField = new JPasswordField("");
    
		channelsTextField = new JTextField(properties.getProperty(CHANNELS));
		
		// Tab moves from server to port, then nick, then password; the channels field keeps the
		// default focus order.
		serverTextField.setNextFocusableComponent(portTextField);
		portTextField.setNextFocusableComponent(nickTextField);
    nickTextField.setNextFocusableComponent(passwordField);

		// Labels go in column 0 and fields in column 1, on rows 0 to 4. The first row has a
		// 12-pixel top inset and later rows 5, and each label keeps a 7-pixel gap before its
		// field.
		addComponent(panel,
								 constraints,
								 new Insets(12, 12, 0, 7),
								 0, 0,
								 getJLabel(ClientMessage.getMessage("server")));
		addComponent(panel,
								 constraints,
								 new Insets(12, 0, 0, 11),
								 1, 0,
								 serverTextField);
		addComponent(panel,
								 constraints,
								 new Insets(5, 12, 0, 7),
								 0, 1,
								 getJLabel(ClientMessage.getMessage("port")));
		addComponent(panel,
								 constraints,
								 new Insets(5, 0, 0, 11),
								 1, 1,
								 portTextField);
		addComponent(panel,
								 constraints,
								 new Insets(5, 12, 0, 7),
								 0, 2,
								 getJLabel(ClientMessage.getMessage("nick")));
		addComponent(panel,
								 constraints,
								 new Insets(5, 0, 0, 11),
								 1, 2,
								 nickTextField);
		addComponent(panel,
								 constraints,
								 new Insets(5, 12, 0, 7),
								 0, 3,
								 getJLabel(ClientMessage.getMessage("password")));
		addComponent(panel,
								 constraints,
								 new Insets(5, 0, 0, 11),
								 1, 3,
								 passwordField);
		addComponent(panel,
								 constraints,
								 new Insets(5, 12, 0, 7),
								 0, 4,
								 getJLabel(ClientMessage.getMessage("channel")));
		addComponent(panel,
								 constraints,
								 new Insets(5, 0, 0, 11),
								 1, 4,
								 channelsTextField);
		return panel;
	}

	/**
	 * ラベルを返します
	 * @param title String - ラベルのタイトル
	 */
	private JLabel getJLabel(String title) {
		// Right alignment puts each label's text against its field, and disabling focus on request
		// stops a click on a label from taking focus away from the fields.
		JLabel label = new JLabel(title, SwingConstants.RIGHT);
		label.setRequestFocusEnabled(false);
		return label;
	}

	/**
	 * ボタンを返します
	 * @return JButtonの入ったJPanel
	 */
	private JPanel getButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout());
		JButton OKButton = new JButton(ClientMessage.getMessage("connection"));
		JButton CancelButton = new JButton(ClientMessage.getMessage("cancel"));
		OKButton.addActionListener(new DialogOKListener());
		CancelButton.addActionListener(new DialogCancelListener());
		panel.add(OKButton);
		panel.add(CancelButton);
		return panel;
	}

	/**
	 * コンポーネント追加メソッド
	 * @param container コンテナ
	 * @param constraints GridBagConstraints
	 * @param insets インセット
	 * @param x 座標
	 * @param y 座標
	 * @param component 追加コンポーネント
	 */
	private void addComponent(Container container,
														GridBagConstraints constraints,
														Insets insets,
														int x,
														int y,
														Component component) {
		// GridBagLayout copies the constraints when a component is added, so changing this shared
		// object afterwards does not move cells that were already added.
		constraints.insets = insets;
		constraints.gridx = x;
		constraints.gridy = y;
		container.add(component, constraints);
	}

	/**
	 * ダイアログのOKが押された場合
	 */
	public void OKAction() {
		//設定を変数に入れる
		String server = serverTextField.getText();
		String port = portTextField.getText();
		String nick = nickTextField.getText();
		String channels = channelsTextField.getText();
		//プロパティーをセット
		properties.setProperty(SERVER, server);
		properties.setProperty(PORT, port);
		properties.setProperty(NICK, nick);
		properties.setProperty(CHANNELS, channels);
		//ポート番号の設定をStringからintへ
		int num = Integer.parseInt(port);

		try {
			//チャンネル設定があるかどうかで接続方法が変わる
			if (channels.length() > 0) {
				// A non-empty channel list selects the overload that also takes the channels. Both
				// calls pass the fixed string jIRC and the password as typed, built from its char
				// array.
				client.Connection(server, num, nick, "jIRC", new String(passwordField.getPassword()), channels);
			}
			else {
				client.Connection(server, num, nick, "jIRC", new String(passwordField.getPassword()));
			}
			// Connection reports a failed connection itself and returns null instead of throwing,
			// so the dialog is hidden and the settings are saved either way.
			setVisible(false); //ダイアログを非表示とする
			//書き込む
			if (properties != null) {
				// The file is written only after the connection call returns, with the key prefix
				// as its header comment; an IOException here is caught below and goes to the
				// window like a connection error.
				try (FileOutputStream out = new FileOutputStream(PROPERTIES)) {
					properties.store(out, PROPERTIES);
				}
			}
		}
		catch (Exception e) {
			// The user is told, for the dialog is already hidden.
			client.setException(e);
		}
	}

	/**
	 * ダイアログのCANCELが押された場合
	 */
	public void CancelAction() {
		// Nothing is saved and no connection is made.
		setVisible(false);
	}

	//////////////////////// イベント関係 /////////////////////////
	/**
	 * ダイアログのOKボタンが押された場合のイベントレシーバ
	 */
	private class DialogOKListener
	implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			OKAction();
		}
	}

	/**
	 * ダイアログのCANCELボタンが押された場合のイベントレシーバ
	 */
	private class DialogCancelListener
	implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			CancelAction();
		}
	}
}
