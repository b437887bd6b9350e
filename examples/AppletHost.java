/*
 * Stands in for the applet's host: a browser's applet support and appletviewer are gone from
 * current JDKs, so this frame holds jIRC's applet and calls init() and start() as a host would.
 *
 *     java -Dfile.encoding=ISO-8859-1 -cp target/jirc-0.1.jar examples/AppletHost.java
 */
import javax.swing.JFrame;

import jp.quadevex.jirc.MainApplet;

public class AppletHost {
	public static void main(String[] args) {
		MainApplet applet = new MainApplet();
		JFrame frame = new JFrame("jIRC applet");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		// The size that a web page would give the applet; the frame is shown before init() so that
		// the connection dialog that init() opens stands in front of it.
		frame.setSize(640, 480);
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.validate();
	}
}
