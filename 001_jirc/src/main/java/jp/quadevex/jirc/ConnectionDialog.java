/*
 * Collects the server, port, nick and password for a new connection, prefilled with the server,
 * port and nick saved by the last successful connection. The constructor loads a properties file
 * named ".jIRC" from the working directory, or defaults to an empty server and nick with port 6667
 * when the file is missing. It then builds the labelled fields and the button row and shows
 * itself. Connection copies the fields into the properties, asks the Client to connect, and
 * rewrites the file only if that call returns. The password is never stored, and Cancel only hides
 * the dialog.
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

class ConnectionDialog extends JDialog
{
	/**
	 * Serves both as the file name and as the key prefix, so the keys become ".jIRC.server",
	 * ".jIRC.port" and ".jIRC.nick".
	 */
	private final String PROPERTIES = ".jIRC";
	private final String SERVER = PROPERTIES + ".server";
	private final String PORT = PROPERTIES + ".port";
	private final String NICK = PROPERTIES + ".nick";
  private Properties properties = new Properties();
	private final Client client;

  private JTextField serverTextField;
  private JTextField portTextField;
  private JTextField nickTextField;
  private JPasswordField passwordField;

	ConnectionDialog(Client client)
  {
		this.client = client;

		// Loading must finish before getTextPanel runs, because the fields take their initial text
		// from these properties. On any error other than a missing file, the stack trace is
		// printed and the dialog opens with whatever was read.
		try (FileInputStream in = new FileInputStream(PROPERTIES))
		{
			properties.load(in);
		}
		catch (FileNotFoundException fe)
		{
			properties.setProperty(SERVER, "");
			properties.setProperty(PORT, "6667");
			properties.setProperty(NICK, "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		getContentPane().add(getTextPanel(), BorderLayout.EAST);
    getContentPane().add(getButtonPanel(), BorderLayout.SOUTH);
    pack();
		show();
		// Focus can only be requested after getTextPanel has created the field and the dialog is
		// showing.
		serverTextField.requestFocus();
  }

  private JPanel getTextPanel()
  {
		JPanel panel = new JPanel();

		panel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.fill = GridBagConstraints.BOTH;
		// Only the server field gets a width of 20 columns. Because fill is BOTH, the other fields
		// in column 1 stretch to that same width.
		serverTextField = new JTextField(properties.getProperty(SERVER), 20);
		portTextField = new JTextField(properties.getProperty(PORT));
		nickTextField = new JTextField(properties.getProperty(NICK));
		passwordField = new JPasswordField("");

		// Sets the Tab order as server, port, nick, password.
		serverTextField.setNextFocusableComponent(portTextField);
		portTextField.setNextFocusableComponent(nickTextField);
		nickTextField.setNextFocusableComponent(passwordField);

		// Labels go in column 0 and fields in column 1, one row each for rows 0 to 3. Only row 0
		// gets the larger 12-pixel top gap.
		addComponent(panel, gbc, new Insets(12, 12, 0, 7), 0, 0, getJLabel("Server:"));
		addComponent(panel, gbc, new Insets(12, 0, 0, 11), 1, 0, serverTextField);
		addComponent(panel, gbc, new Insets(5, 12, 0, 7), 0, 1, getJLabel("Port:"));
		addComponent(panel, gbc, new Insets(5, 0, 0, 11), 1, 1, portTextField);
		addComponent(panel, gbc, new Insets(5, 12, 0, 7), 0, 2, getJLabel("Nick:"));
		addComponent(panel, gbc, new Insets(5, 0, 0, 11), 1, 2, nickTextField);
		addComponent(panel, gbc, new Insets(5, 12, 0, 7), 0, 3, getJLabel("Password:"));
		addComponent(panel, gbc, new Insets(5, 0, 0, 11), 1, 3, passwordField);

    return panel;
  }

	private JLabel getJLabel(String str)
	{
		JLabel label = new JLabel(str, SwingConstants.RIGHT);
		// Keeps clicks on a label from taking focus away from the fields.
		label.setRequestFocusEnabled(false);
		return label;
	}

	private JPanel getButtonPanel()
  {
    JPanel panel = new JPanel(new FlowLayout());
    JButton OKButton = new JButton("Connection");
    JButton CancelButton = new JButton("Cancel");

		OKButton.addActionListener(new DialogOKListener());
		CancelButton.addActionListener(new DialogCancelListener());
		panel.add(OKButton);
		panel.add(CancelButton);
		return panel;
  }

	/**
	 * The same constraints object is reused for every call. Insets and grid position are
	 * overwritten each time, while fill stays as set in getTextPanel. GridBagLayout keeps its own
	 * copy when the component is added, so reuse does not change earlier cells.
	 */
	private void addComponent(Container parent, GridBagConstraints gbc, Insets i, int x, int y, Component c)
	{
		gbc.insets = i;
		gbc.gridx = x;
		gbc.gridy = y;
		parent.add(c, gbc);
	}

	/**
	 * The properties are updated before connecting, but they reach the file only after
	 * client.Connection returns without throwing. If the call throws, the dialog stays visible so
	 * the user can edit and retry.
	 */
	public void OKAction()
	{
		String server = serverTextField.getText();
		String port = portTextField.getText();
		String nick = nickTextField.getText();

		properties.setProperty(SERVER, server);
		properties.setProperty(PORT, port);
		properties.setProperty(NICK, nick);

		int iport = Integer.parseInt(port);

		try
		{
			client.Connection(server, iport, nick, "WARLOCK", new String(passwordField.getPassword()));
			setVisible(false);
			if (properties != null)
			{
				try (FileOutputStream out = new FileOutputStream(PROPERTIES))
				{
					properties.store(out, PROPERTIES);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void CancelAction()
	{
		setVisible(false);
	}

	private class DialogOKListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			OKAction();
		}
	}

	private class DialogCancelListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			CancelAction();
		}
	}
}
