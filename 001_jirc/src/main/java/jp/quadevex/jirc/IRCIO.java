package jp.quadevex.jirc;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Reader thread for one socket; each line read goes to IRC.readMessage.
 */
class IRCIO extends Thread
{
	private IRC irc = null;
  private BufferedReader is = null;
  private DataOutputStream os = null;
	private boolean connected = false;
	private boolean runnable = false;

	IRCIO(String server) throws Exception
  {
		open(server, 6667);
  }

	IRCIO(String server, int port) throws Exception
  {
		open(server, port);
  }

	void open(String server, int port) throws Exception
	{
		Socket socket = null;

		try
		{
			socket = new Socket(server, port);
			is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			os = new DataOutputStream(socket.getOutputStream());
			this.connected = true;
		}
		catch (Exception e)
		{
			socket = null;
			is = null;
			os = null;
			this.connected = false;
			throw e;
		}
	}

	final synchronized void close()
	{
		this.runnable = false;
		this.connected = false;

		try
		{
			is.close();
			// The reader thread closes itself too, and must not wait for its own end.
			if (currentThread() != this) join();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			is = null;
			os = null;
		}
	}

  public void run()
	{
		String MessageBuffer = null;

		// The loop ends once close() clears runnable.
		while (this.runnable == true)
    {
			// A failed read leaves the buffer null, so the check below closes once and the line
			// before it is not handled twice.
			MessageBuffer = null;
    	try
			{
				MessageBuffer = is.readLine();
			}
			catch (Exception e)
      {
        e.printStackTrace();
      }

			// A null line means the server closed the stream or the read failed.
			if (MessageBuffer == null)
			{
				close();
    	}
			else
			{
				try
				{
					this.irc.readMessage(MessageBuffer);
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
					this.irc.getClient().Disconnection();
					close();
    		}
			}
		}
	}

	final void addReadMessageListener(IRC irc)
	{
		if (irc != null)
		{
			this.irc = irc;
			this.runnable = true;
		}
	}

	/**
	 * Synchronized so lines written from different threads do not interleave.
	 */
	final synchronized void writeMessage(String msg) throws IOException
	{
		// writeBytes keeps only the low eight bits of each char, so text must already be encoded
		// into byte-valued chars.
		this.os.writeBytes(msg);
	}
}
