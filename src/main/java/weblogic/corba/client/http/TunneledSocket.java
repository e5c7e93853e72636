/*
 * Socket whose transport is a TunneledSocketImpl; the public constructors connect at once to the
 * given host and port, optionally with a tunnel scheme.
 */
package weblogic.corba.client.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TunneledSocket extends Socket {
	
	public TunneledSocket (String host, int port, String scheme) throws IOException {
		super (new TunneledSocketImpl(scheme));
		this.connect (new InetSocketAddress(host, port));
	}


	public TunneledSocket (String host, int port) throws IOException {
		super (new TunneledSocketImpl());
		this.connect (new InetSocketAddress(host, port));
	}

	
	TunneledSocket(TunneledSocketImpl impl) throws IOException {
		super(impl);
		// Used for accepted server-side connections; it connects to the wildcard address at port
		// 0.
		this.connect(new InetSocketAddress(0));
	}
	
	
	/**
	 * Leaves the socket unconnected.
	 */
	TunneledSocket() throws IOException {
		super(new TunneledSocketImpl());
	}

}
