/*
 * Drives MainApplet as a host frame would: show it, call init(), then connect through the dialog
 * that init() opens. It then checks that the Disconnection item, the Command menu and the server
 * tree follow the connection.
 */
package jp.quadevex.jirc;

import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AppletTest extends IRCTestSupport {

	@Test
	void appletConnectsThroughItsDialogAndItsMenusFollowTheConnection() throws Exception {
		// As examples/AppletHost does: the shown frame holds the applet, whose init() builds the UI
		// and opens the connection dialog.
		MainApplet applet = new MainApplet();
		JFrame host = new JFrame();
		host.getContentPane().add(applet);
		host.setSize(640, 480);
		host.setVisible(true);
		applet.init();
		host.validate();
		// openWindow is not called here, so the inherited bar field is filled from the applet for
		// the shared helpers to use.
		bar = (IRCMenuBar) applet.getJMenuBar();
		connectThroughDialog();
		JMenuItem disconnection = bar.getMenu(0).getItem(1);
		await(() -> disconnection.isEnabled() && bar.getMenu(2).isEnabled(), "the applet's menus are enabled after 004");
		JTree tree = find(applet, JTree.class).get(0);
		await(() -> tree.getParent().getWidth() >= tree.getPreferredSize().width, "the server tree is shown at its width");
		SwingUtilities.invokeAndWait(disconnection::doClick);
		expect("QUIT");
		assertFalse(disconnection.isEnabled() || bar.getMenu(2).isEnabled());
		host.dispose();
	}
}
