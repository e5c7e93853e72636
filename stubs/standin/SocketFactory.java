/*
 * Part of the server stand-in (see StandIn): its server ORBs' legacy socket factory. The server
 * socket hands GIOP connections to the ORB and HTTP ones to the tunnel (Tunnel), so that IIOP
 * and the tunnel share the port the references name; the ORB's connections to a listen point
 * that a tunneled client announced are carried over that client's tunnel.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.omg.CORBA.ORB;

import com.sun.corba.se.impl.legacy.connection.EndPointInfoImpl;
import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.ior.iiop.IIOPAddress;
import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.se.spi.legacy.connection.ORBSocketFactory;
import com.sun.corba.se.spi.transport.SocketInfo;

public class SocketFactory implements ORBSocketFactory {

	/** An accepted socket whose first bytes can be read ahead. */
	private static final class PeekedSocket extends Socket {
		private PushbackInputStream in;

		public synchronized InputStream getInputStream() throws IOException {
			if (in == null) in = new PushbackInputStream(super.getInputStream(), 4);
			return in;
		}
	}

	/**
	 * Accepts in a thread of its own and reads the first bytes of each connection in another,
	 * so that a silent one holds up no other; accept answers the GIOP ones.
	 */
	public ServerSocket createServerSocket(String type, int port) throws IOException {
		return new ServerSocket(port) {
			private final BlockingQueue<Socket> giop = new LinkedBlockingQueue<Socket>();
			private Thread acceptor;

			public Socket accept() throws IOException {
				synchronized (this) {
					if (acceptor == null) {
						acceptor = daemon(this::acceptAll, "standin acceptor");
					}
				}
				try {
					for (Socket socket; !isClosed(); ) {
						if ((socket = giop.poll(100, TimeUnit.MILLISECONDS)) != null) return socket;
					}
				} catch (InterruptedException e) {
				}
				throw new SocketException("Socket is closed");
			}

			private void acceptAll() {
				try {
					while (true) {
						PeekedSocket socket = new PeekedSocket();
						implAccept(socket);
						daemon(() -> route(socket), "standin connection");
					}
				} catch (IOException e) {
					// closed
				}
			}

			private void route(PeekedSocket socket) {
				try {
					PushbackInputStream in = (PushbackInputStream)socket.getInputStream();
					byte[] magic = in.readNBytes(4);
					in.unread(magic);
					if (Arrays.equals(magic, "GIOP".getBytes())) {
						giop.add(socket);
					} else {
						Tunnel.serve(socket, in);
					}
				} catch (IOException e) {
				}
			}
		};
	}

	static Thread daemon(Runnable run, String name) {
		Thread t = new Thread(run, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	public SocketInfo getEndPointInfo(ORB orb, IOR ior, SocketInfo socketInfo) {
		IIOPAddress address = ((IIOPProfileTemplate)ior.getProfile().getTaggedProfileTemplate()).getPrimaryAddress();
		return new EndPointInfoImpl(IIOP_CLEAR_TEXT, address.getPort(), address.getHost());
	}

	public Socket createSocket(SocketInfo socketInfo) throws IOException {
		Socket tunneled = Tunnel.callback(socketInfo.getHost(), socketInfo.getPort());
		return tunneled != null ? tunneled : new Socket(socketInfo.getHost(), socketInfo.getPort());
	}
}
