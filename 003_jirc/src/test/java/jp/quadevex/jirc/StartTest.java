/*
 * Opens a window without connecting and checks the menu names, the File items, the disabled
 * Disconnection item, and that Enter sends nothing. It then opens the connection dialog and checks
 * its labels. Finally it connects through that dialog and waits for the menus to turn on and for
 * the server's 004 reply to show.
 */
package jp.quadevex.jirc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

class StartTest extends IRCTestSupport {

	@Test
	void windowShowsMenusAndTheConnectionDialogConnects() throws Exception {
		openWindow();
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < bar.getMenuCount(); i++) menus.add(bar.getMenu(i).getText());
		assertEquals(List.of("File", "Encoding", "Command", "Channel"), menus);
		JMenu file = bar.getMenu(0);
		assertEquals("Connection", file.getItem(0).getText());
		assertEquals("Disconnection", file.getItem(1).getText());
		// Index 2 of File is not checked here; Quit is the fourth item.
		assertEquals("Quit", file.getItem(3).getText());
		assertFalse(file.getItem(1).isEnabled());
		// Enter before connecting sends nothing and empties the field.
		type("too early");
		assertEquals("", window.getJTextField().getText());

		window.Connection();
		ConnectionDialog dialog = (ConnectionDialog) showingDialog(ConnectionDialog.class::isInstance);
		List<String> labels = new ArrayList<String>();
		for (JLabel label : find(dialog, JLabel.class)) labels.add(label.getText());
		assertEquals(List.of("Server", "Port", "Nick", "Password", "Channel"), labels);

		// The user fills in the dialog and presses Connection.
		connectThroughDialog();
		await(() -> file.getItem(1).isEnabled() && bar.getMenu(2).isEnabled(), "the connected menus are enabled");
		// The server window is the one keyed by the host name typed into the dialog.
		awaitText("localhost", "004 server v1 o o");
	}
}
