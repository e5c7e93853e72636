/*
 * Part of the server stand-in (see StandIn): the HTTP tunnel as the client's TunneledSocketImpl
 * speaks it. Each tunnel is one IIOP connection to the server ORB: ClientLogin opens it,
 * ClientSend writes to it and ClientRecv answers the next GIOP message that came for the client,
 * with its message type, or RETRY when none came in time. When the ORB connects to the listen
 * point a client announced (BiDir), that connection is carried over the client's tunnel too: its
 * requests go out on ClientRecv and the client's replies (GIOP Reply and LocateReply) come back
 * on ClientSend.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Tunnel {

	private static final Map<String, Tunnel> tunnels = new ConcurrentHashMap<String, Tunnel>();
	private static final AtomicInteger ids = new AtomicInteger();

	/** How long ClientRecv waits for a message before it answers RETRY. */
	public static volatile long pollMillis = 2000;
	/** How many ClientRecv were answered RETRY. */
	public static final AtomicInteger retries = new AtomicInteger();

	private final String id = String.valueOf(ids.incrementAndGet());
	/** The tunnel's IIOP connection to the server ORB. */
	private final Socket orb;
	/** The server ORB's connection to the client's listen point, once it calls back. */
	private volatile Socket callback;
	private volatile String listenPoint;
	private final BlockingQueue<byte[]> toClient = new LinkedBlockingQueue<byte[]>();

	private Tunnel(InetAddress host, int port) throws IOException {
		orb = new Socket(host, port);
		frame(orb.getInputStream());
		tunnels.put(id, this);
	}

	/** Queues each GIOP message that the stream brings for the client, in a thread of its own. */
	private void frame(InputStream in) {
		SocketFactory.daemon(() -> {
			try {
				for (byte[] header; (header = in.readNBytes(12)).length == 12; ) {
					ByteOrder order = (header[6] & 1) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
					int size = ByteBuffer.wrap(header, 8, 4).order(order).getInt();
					byte[] message = Arrays.copyOf(header, 12 + size);
					in.readNBytes(message, 12, size);
					toClient.add(message);
				}
			} catch (IOException e) {
				// the connection closed
			}
		}, "standin tunnel reader");
	}

	/** Replies to a callback go to the ORB's callback connection, all else to the tunnel's. */
	private void send(byte[] body) throws IOException {
		Socket to = (body[7] == 1 || body[7] == 4) && callback != null ? callback : orb;
		to.getOutputStream().write(body);
		to.getOutputStream().flush();
	}

	/** Records the listen point announced on the tunnel whose IIOP connection has this port. */
	static void announce(int port, String listenPoint) {
		for (Tunnel t : tunnels.values()) {
			if (t.orb.getLocalPort() == port) t.listenPoint = listenPoint;
		}
	}

	/**
	 * A connection to the listen point that a tunneled client announced, carried over its
	 * tunnel; null when no client announced it.
	 */
	static Socket callback(String host, int port) throws IOException {
		for (Tunnel t : tunnels.values()) {
			if ((host + ":" + port).equals(t.listenPoint)) {
				try (ServerSocket pair = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
					Socket orbSide = new Socket(InetAddress.getLoopbackAddress(), pair.getLocalPort());
					t.callback = pair.accept();
					t.frame(t.callback.getInputStream());
					StandIn.log("calling " + t.listenPoint + " over tunnel " + t.id);
					return orbSide;
				}
			}
		}
		return null;
	}

	/** Serves the HTTP requests that come on one connection. */
	static void serve(Socket socket, InputStream in) {
		try (socket) {
			for (String line; (line = readLine(in)) != null; ) {
				String path = line.split(" ")[1];
				int length = 0;
				for (String header; !(header = readLine(in)).isEmpty(); ) {
					if (header.toLowerCase().startsWith("content-length:")) {
						length = Integer.parseInt(header.substring(15).trim());
					}
				}
				byte[] body = in.readNBytes(length);
				String answer = "WL-Result: OK\r\n";
				byte[] data = new byte[0];
				Tunnel t = tunnels.get(String.valueOf(parameter(path, "connectionID")));
				if (path.contains("/ClientLogin/")) {
					t = new Tunnel(socket.getLocalAddress(), socket.getLocalPort());
					answer += "WL-Version: 1\r\nConn-Id: " + t.id + "\r\n";
					data = ("connectionID=" + t.id + "\n").getBytes(StandardCharsets.UTF_8);
				} else if (t == null) {
					answer = "WL-Result: DEAD\r\n";
				} else if (path.contains("/ClientSend/")) {
					t.send(body);
				} else {
					data = t.toClient.poll(pollMillis, TimeUnit.MILLISECONDS);
					if (data == null) {
						retries.incrementAndGet();
						answer = "WL-Result: RETRY\r\n";
						data = new byte[0];
					} else {
						answer += "WL-Type: " + data[7] + "\r\n";
					}
				}
				OutputStream out = socket.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\n" + answer + "Content-Type: application/octet-stream\r\n"
					+ "Content-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(data);
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			// the client closed the connection
		}
	}

	private static String parameter(String path, String name) {
		for (String p : path.substring(path.indexOf('?') + 1).split("&")) {
			if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
		}
		return null;
	}

	/** One line of the HTTP head, without its line end; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; ) {
			if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			if (b != '\r') line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
