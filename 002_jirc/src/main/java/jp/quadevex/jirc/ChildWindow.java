/*
 * A Swing panel that shows one channel: a read-only, wrapping text area in a scroll pane above a
 * single-line input field. Lines typed into the field go out through the Window with this
 * channel's name, and incoming text arrives through append with an HH:mm timestamp. Server mode
 * strings are parsed into this view's ChannelMode. User-list changes, op and voice changes, and
 * topic display are passed on to the Window.
 */
package jp.quadevex.jirc;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

class ChildWindow extends JPanel implements Channel{
	
    /**
     * Ends each appended line in the text area.
     */
    private String CRLF = "\r\n"; 
	private String name;
	private ChannelMode mode;
	private String topic = "";
	private IRC irc;
	
	private Window window;
	
	private JScrollBar scrollBar;

	private JTextArea ta;
	private JTextField tf = new JTextField();

	ChildWindow(String name, IRC irc, Window window){
		super(new BorderLayout());
		this.name = name;
		this.irc = irc;
		this.window = window;
		this.mode = new ChannelMode(this);
		// JTextArea takes rows then columns, so this asks for 15 rows by 10 columns as the
		// preferred size.
		ta = getJTA(15, 10);
		JScrollPane scrollPanel = new JScrollPane(ta, 
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Kept so that append can scroll to the bottom after each line.
		scrollBar = scrollPanel.getVerticalScrollBar();

		add(scrollPanel, BorderLayout.CENTER);
		add(tf, BorderLayout.SOUTH);
		
		tf.requestFocus();
		tf.addActionListener(new ChildWindowInputListener());
	}

	public IRC getIRC() {
		return irc;
	}
	
	private JTextArea getJTA(int x, int y){
		JTextArea ta = new JTextArea(x, y);
		ta.setLineWrap(true);
		ta.setEditable(false);			
		return ta;
	}
	
	public void append(String str) {
		ta.append(getTime()+" "+str+CRLF);
		// Setting the scroll bar to its maximum keeps the newest line in view.
		scrollBar.setValue(scrollBar.getMaximum());
	}
	
	private String getTime(){
		// "HH:mm" is 24-hour time, so 9:05 pm shows as "21:05".
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		return formatter.format(new Date());
    }

	public String getName() {
		return name;
	}
	
	public void requestTextFieldFocus(){
		tf.requestFocus();
	}
	
	public ChannelMode getMode() {
		return mode;
	}
	
	public void setMode(String target, String msg) {
    	// The argument order is setter, channel, mode text for IRCMessageFormat.getModeMessage.
    	// The notice is shown before the modes are applied.
    	String[] arg = {target, this.name, msg};
		append(IRCMessageFormat.getModeMessage(arg));
		setMode(msg);
	}

	/**
	 * Splits the mode letters from their parameters, then walks the letters. For "+o-v alice bob",
	 * 'o' takes alice and calls setChanop(alice, true), and 'v' takes bob and calls setVoice(bob,
	 * false). When msg has no space, v stays null, so the letters k, +l, o and v can only be used
	 * when parameters follow. Letters not listed are ignored.
	 */
	public void setMode(String msg) {
		boolean modeFlg = false;
		String modeStr = msg;
		Vector v = null;
		int valCount = 0;
		if(msg.indexOf(' ') > 0){
			v = new Vector();
			StringTokenizer stk = new StringTokenizer(msg, " ", false);
			modeStr = stk.nextToken().trim();
			while(stk.hasMoreTokens()){
				v.add(stk.nextToken().trim());
			}
		}
		
		for(int i=0; i<modeStr.length(); i++){
			char m = modeStr.charAt(i);
			switch(m){
			// The sign stays in force for the following letters until the next sign. Before any
			// sign, modeFlg is false.
			case '+':
				modeFlg = true;
				break;
			case '-':
				modeFlg = false;
				break;
			case 'a':
				mode.setAnonymous(modeFlg);
				break;
			case 'i':
				mode.setInvite(modeFlg);
				break;
			case 'k':
				// 'k' takes a parameter for both + and -.
				mode.setKeyword((String)v.get(valCount++), modeFlg);
				break;
			case 'l':
				// -l にはパラメータがない
				mode.setLimit(modeFlg ? (String)v.get(valCount++) : null, modeFlg);
				break;
			case 'm':
				mode.setModeration(modeFlg);
				break;
			case 'n':
				mode.setNotice(modeFlg);
				break;
			case 'o':
				this.setChanop((String)v.get(valCount++), modeFlg);
				break;
			case 'p':
				mode.setPrivate(modeFlg);
				break;
			case 'r':
				mode.setReop(modeFlg);
				break;
			case 's':
				mode.setSecret(modeFlg);
				break;
			case 't':
				mode.setTopic(modeFlg);
				break;
			case 'v':
				this.setVoice((String)v.get(valCount++), modeFlg);
				break;
			// Skipping the mask keeps later parameters aligned: in "+bo *!*@h alice", 'b' skips
			// the mask so that 'o' gets alice.
			case 'b':
			case 'e':
			case 'I':
				// ban, ban exception, invite exception: 保持しないがマスクを読み飛ばす
				valCount++;
				break;
			}			
		}
		// Called once after all letters are applied, so the Window refreshes once per MODE line.
		window.setTopic();
	}
	
	public boolean hasTopic(){
		// The topic starts as "", which counts as having no topic.
		if(topic.equals("")){
			return false;
		}
		return true;
	}

	public void setTopic(String msg) {
		this.topic = msg;
		// The stored topic changes before the Window is asked to redraw it.
		window.setTopic();
	}

	public String getTopic() {
		return topic;
	}
	
	public void writeMessage(String msg) {
		window.writeMessage(this.name, msg);
	}

	public void addUser(String nick) {
		window.addUser(this, nick);
	}

	public void removeUser(String nick) {
		window.removeUser(this, nick);
	}

	public void setChanop(String nick, boolean flg){
		window.setChanop(this, nick, flg);
	}
	
	public void setVoice(String nick, boolean flg){
		window.setVoice(this, nick, flg);
	}

    /**
     * On Enter, non-empty text is sent for this channel and the field is cleared; empty input only
     * clears the field.
     */
    private class ChildWindowInputListener implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			JTextField tf = (JTextField)e.getSource();
			String input = tf.getText();
			if(!input.equals("")){
				writeMessage(input);
			}
			tf.setText("");
		}
    }
}
