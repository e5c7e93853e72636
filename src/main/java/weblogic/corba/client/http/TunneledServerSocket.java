package weblogic.corba.client.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TunneledServerSocket extends ServerSocket  {

	private final static boolean DEBUG = false;
	
	// impl handed over for the next accepted connection
	private TunneledSocketImpl myImpl = null;


	public TunneledServerSocket(int port) throws IOException {
        super (port);
	}

	
	/**
	 * Registers for a tunneled impl and blocks until one arrives, either immediately from
	 * getOrQueueServerImpl or later through accept(impl). Interrupts are swallowed, so the wait
	 * cannot be cancelled.
	 */
	public Socket accept() throws IOException {
		// set under the lock, and only when one was queued: an impl handed over meanwhile stays
		TunneledSocketImpl queued = TunneledSocketImpl.getOrQueueServerImpl(this);
        synchronized (this) {
	        if (queued != null) myImpl = queued;
	        while (myImpl == null) {
	        	try {
	            	wait();
	            } catch (InterruptedException ex) {}
			}
     
    	    TunneledSocketImpl impl = myImpl;
			// Clears the slot so the next accept waits for a fresh impl.
			myImpl=null;
			// set a local address on the SocketImpl;
			impl.setLocalAddress(new InetSocketAddress(InetAddress.getLocalHost(), this.getLocalPort()));
        	return new TunneledSocket(impl);
        }
    }


	/**
	 * Hands over an impl and wakes the thread waiting in accept. A second hand-over before that
	 * thread takes the first one overwrites it.
	 */
	public synchronized void accept(TunneledSocketImpl serverImpl) {
		myImpl = serverImpl;
		notify();
	}


    private static final void p(String msg) {
        System.out.println("<TunneledServerSocket>: " +msg);
    }
    
}
