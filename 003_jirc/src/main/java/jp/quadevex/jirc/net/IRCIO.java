/*
 * Connects to an IRC server over TCP, then reads incoming lines on this thread and passes each one
 * to irc.readMessage, while a nested writer thread sends outgoing text. writeMessage only adds the
 * text to the writer's list, and the writer sends those strings oldest first. Both loops keep
 * running while the shared runnable flag is true. That flag starts true only when an IRC object is
 * given, and close clears it. Read and write failures go to irc.setException and may also call
 * irc.close.
 */
package jp.quadevex.jirc.net;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;

class IRCIO extends Thread {
    private IRC irc;

    private BufferedReader reader = null;

    private IRCIOWriter writer = null;

    /**
     * Stop flag read by both the reader loop and the writer thread; once it is false, both loops
     * end after their current pass.
     */
    private volatile boolean runnable = false;

    IRCIO(IRC irc, String server) throws Exception {
	this(irc, server, 6667);
    }

    /**
     * With a null irc, runnable stays false, so both loops exit at once even though the socket is
     * opened.
     */
    IRCIO(IRC irc, String server, int port) throws Exception {
	super("IRCIO");
        if (irc != null){
	    this.irc = irc;
	    runnable = true;
	}
	open(server, port);
    }

    void open(String server, int port) throws Exception {
	Socket s = null;
	try {
	    s = new Socket(server, port);
	    
	    System.out.println("SO_KEEPALIVE is " + s.getKeepAlive());
	    System.out.println("SO_RCVBUF  is " + s.getReceiveBufferSize());
	    System.out.println("SO_SNDBUF  is " + s.getSendBufferSize());
	    System.out.println("SO_LINGER  is " + s.getSoLinger());
	    System.out.println("SO_TIMEOUT is " + s.getSoTimeout());
	    System.out.println("TCP_NODELAY is " + s.getTcpNoDelay());
	    
	    reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
	    // The writer must be started here, because writeMessage only queues text and nothing else
	    // drains the queue.
	    writer = new IRCIOWriter(this, s.getOutputStream());
	    
	    writer.start();
	} catch (Exception e) {
	    // Clears the half-built streams and rethrows, so the constructor fails instead of
	    // returning an object that cannot be used.
	    irc.setException(e);
	    irc.close();
	    s = null;
	    reader = null;
	    writer = null;
	    throw e;
	}
    }
    /**
     * Clears runnable first so both loops stop, then closes both streams and, unless the writer
     * itself is closing, joins the writer so it has exited before returning; the finally block
     * drops the stream references even if a close fails.
     */
    final synchronized void close() {
	runnable = false;
	try {
	    reader.close();
	    writer.close();
	    if (writer != Thread.currentThread()) writer.join();
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    reader = null;
	    writer = null;
	}
    }
    
    public void run() {
	System.out.println("#IRCIO RUN");
	Thread.currentThread().getThreadGroup().list();
	    // read loop
	    String line = null;
	    while (runnable) {
		// A failed read leaves line null, so the check below closes the session once and the line
		// before it is not handled twice.
		line = null;
		try {
		    // readLine returns null at end of stream, which the check below turns into a close of
		    // the whole IRC session.
		    line = reader.readLine();
		} catch (Exception e) {
		    irc.setException(e);
		}
		if (line == null) {
		    irc.close();
		    continue;
		}
		try {
		    irc.readMessage(line);
		} catch (RuntimeException e) {
		    irc.setException(e);
		    irc.close();
		}
	    }
    }
    
    /**
     * Text is written byte for byte, so the caller must supply the IRC line ending; PONG keepalive
     * replies are left out of the console echo.
     */
    final synchronized void writeMessage(String message)
	throws IOException {
	// write
	if (!message.startsWith("PONG")) {
	    System.out.print(message);
	}
	writer.writeBytes(message);
    }

    /**
     * IRCIO Writer スレッド
     */
    static class IRCIOWriter extends Thread {
	private DataOutputStream os = null;

	private LinkedList list = null;

	private final IRCIO owner;

	IRCIOWriter(IRCIO owner, OutputStream os) {
	    super("IRCIOWriter");
	    this.owner = owner;
	    list = new LinkedList();
	    this.os = new DataOutputStream(os);
	}

	/**
	 * A size above one means earlier messages are still waiting to be sent, which is logged.
	 */
	synchronized void writeBytes(String message) {
	    list.addLast(message);
	    notify();
	    int i = list.size();
	    if (i > 1) {
		System.out.println("write count:"+i);
	    }
	}
	/**
	 * Takes one message per pass from the list under the same lock as writeBytes, waiting up to
	 * 100 ms while it is empty, and sends it; DataOutputStream.writeBytes keeps only the low byte
	 * of each char.
	 */
	public void run() {
	    System.out.println("#IRCIOWRITER RUN");
	    Thread.currentThread().getThreadGroup().list();
	    try {
		while (owner.runnable) {
		    String message = null;
		    synchronized (this) {
			if (list.size() == 0) wait(100);
			if (list.size() != 0) message = (String) list.removeFirst();
		    }
		    if (message != null) os.writeBytes(message);
		}
	    } catch (Exception e) {
		// Any write failure ends the whole IRC session.
		owner.irc.close();
		owner.irc.setException(e);
	    }
	}
	void close() {
	    try {
		os.close();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }
}
