/*
 * Builds the main window's menu bar: File, Encoding, Command and Channel menus whose items forward
 * to methods of Window. Command, Channel and Disconnection start disabled, and setConnected
 * switches them together, always leaving Connection in the opposite state. The Encoding items form
 * one radio group, and each passes its own label to window.setENC. The NICK, JOIN and TOPIC items
 * prompt with an input dialog and pass the answer straight on, which is null if the user cancels.
 */
package jp.quadevex.jirc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

class IRCMenuBar extends JMenuBar
{
	private Window window;
  private JMenuItem ConnectionItem = new JMenuItem("Connection");
  private JMenuItem DisconnectionItem = new JMenuItem("Disconnection");
	private JMenu CommandMenu = null;
  private JMenu ChannelMenu = null;
	private boolean hasMenu = false;

	IRCMenuBar(Window window)
	{
		this.window = window;

		if (this.hasMenu == false)
		{
			// The Command and Channel menus are kept in fields so that setConnected can enable
			// them later.
			this.CommandMenu = getCommandMenu();
			this.ChannelMenu = getChannelMenu();
			this.add(getFileMenu());
			this.add(getEncodingMenu());

			/* These menus stay disabled until connected */
			this.add(this.CommandMenu);
			this.add(this.ChannelMenu);

			this.hasMenu = true;
		}
	}

	private JMenu getFileMenu()
  {
		JMenu fileMenu = new JMenu("File");

		fileMenu.add(this.ConnectionItem);
		fileMenu.add(this.DisconnectionItem);
		fileMenu.add(new JSeparator());

		// Quit is added after the separator, so it sits below Connection and Disconnection.
		setMenuItem(fileMenu, "Quit").addActionListener(new QuitActionImpl());
		this.ConnectionItem.addActionListener(new ConnectionActionImpl());
		this.DisconnectionItem.addActionListener(new DisconnectionActionImpl());

		this.DisconnectionItem.setEnabled(false);

		return fileMenu;
  }

	private JMenu getEncodingMenu()
  {
		JMenu encodingMenu = new JMenu("Encoding");
		ButtonGroup encodingGroup = new ButtonGroup();

		setEncGroupMenuItem(encodingMenu, encodingGroup, "UTF8", false);
		// JIS only starts with its radio mark set. No action fires here, so window.setENC is not
		// called until the user picks an item.
		setEncGroupMenuItem(encodingMenu, encodingGroup, "JIS", true);
		setEncGroupMenuItem(encodingMenu, encodingGroup, "SJIS", false);
		setEncGroupMenuItem(encodingMenu, encodingGroup, "EUC_JP", false);

		return encodingMenu;
  }

	private JRadioButtonMenuItem setEncGroupMenuItem(JMenu menu, ButtonGroup group, String str, boolean b)
	{
		// The label text doubles as the encoding name given to window.setENC, for example
		// "EUC_JP".
		final JRadioButtonMenuItem item = new JRadioButtonMenuItem(str, b);
		menu.add(item);
		group.add(item);
		item.addActionListener(new SelectedActionImpl(str));
		return item;
	}

	private JMenu getCommandMenu()
  {
		JMenu commandMenu = new JMenu("Command");

		setMenuItem(commandMenu, "NICK...").addActionListener(new NickActionImpl());
		setMenuItem(commandMenu, "JOIN...").addActionListener(new JoinActionImpl());

		commandMenu.setEnabled(false);

		return commandMenu;
  }

	private JMenu getChannelMenu()
  {
		JMenu channelMenu = new JMenu("Channel");

		setMenuItem(channelMenu, "PART").addActionListener(new PartActionImpl());
		setMenuItem(channelMenu, "TOPIC...").addActionListener(new TopicActionImpl());

		channelMenu.setEnabled(false);

		return channelMenu;
  }

	private JMenuItem setMenuItem(JMenu menu, String str)
	{
		final JMenuItem item = new JMenuItem(str);
		menu.add(item);
		return item;
	}

	/**
	 * Passing true disables Connection and enables Disconnection and both menus; passing false
	 * does the reverse.
	 */
	public void setConnected(boolean b)
	{
		this.ConnectionItem.setEnabled(!b);
		this.DisconnectionItem.setEnabled(b);
		this.CommandMenu.setEnabled(b);
		this.ChannelMenu.setEnabled(b);
	}

	private class ConnectionActionImpl implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			window.Connection();
		}
	}

	private class DisconnectionActionImpl implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// The menus are switched to disconnected before the window is asked to disconnect,
			// without waiting for the server.
			setConnected(false);
			window.Disconnection();
		}
	}

	private class SelectedActionImpl implements ActionListener
	{
		private final String encoding;

		SelectedActionImpl(String str)
		{
			this.encoding = str;
		}

		public void actionPerformed(ActionEvent e)
		{
			window.setENC(this.encoding);
		}
	}

  private class QuitActionImpl implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
			window.exit();
    }
  }

	private class JoinActionImpl implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// showInputDialog returns null on cancel, and that null is handed to window.setJOIN
			// unchanged.
			final String name = JOptionPane.showInputDialog("please input channel name");
			window.setJOIN(name);
		}
	}

	private class PartActionImpl implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// PART and TOPIC act on whichever channel window.getNowChannel reports as current.
			window.setPART(window.getNowChannel());
		}
	}

	private class TopicActionImpl implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			final String topic = JOptionPane.showInputDialog("please input channel topic");
			window.setTOPIC(window.getNowChannel(), topic);
		}
	}

	private class NickActionImpl implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			final String nick = JOptionPane.showInputDialog("please input new nick");
			window.setNICK(nick);
		}
	}
}
