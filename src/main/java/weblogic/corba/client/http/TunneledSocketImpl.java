package weblogic.corba.client.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.omg.IIOP.ListenPoint;

import weblogic.corba.iiop.http.TunnelUtils;

/**
 * TunneledSocketImpl is a SocketImpl which does its I/O by transferring data
 * through HTTP connections.
 * <p>
 * On connect, a second, server-side instance is created which shares the
 * tunnel and is handed to a waiting TunneledServerSocket (or queued until
 * one asks for it). Data received from the server is written either to this
 * instance's pipe or to the server-side instance's pipe, depending on the
 * type of the response.
 */

public class TunneledSocketImpl extends SocketImpl implements Runnable {

  private boolean closed = false;
  private boolean server = false;
  private String host;
  private String connectionID;
  private PipedInputStream inpipe;
  private PipedOutputStream outpipe;
  private TunneledOutputStream out;
  /**
   * Server-side twin created by connect(); it shares this tunnel, and run() feeds its pipe.
   */
  private TunneledSocketImpl serverImpl = null ;
  private final String scheme ;
  
  private static final String TUNNELING_URL_EXTENSION = "/a.tun";
  
  /* the protocol to be used as the base of the URL for tunneled connections */  
  private static final String HTTP_PROTOCOL = "http";
  /**
   * Size of the buffer used for each read from a poll response.
   */
  private static final int READ_PIPE_SIZE = 1024;
  private static final boolean DEBUG = false;

  protected final String getProtocolName() {
    return scheme ;
  }
  
  /**
   * Every request carries the connection ID plus a fresh random value, so no two URLs are alike,
   * e.g. "?connectionID=abc&rand=42".
   */
  private final String getRequestArgs() {
    return new StringBuffer()
	.append( "?connectionID=").append(connectionID)
	.append( "&rand=").append(TunnelUtils.getNextRandom())
	.toString() ;
  }

  /*
   * static fields for dealing with incoming server connections 
   */
  
  private static final LinkedList serverSockets = new LinkedList();
  /**
   * Both queues are touched only while holding the serverSockets lock. At most one of them is ever
   * non-empty, because each side first takes from the other queue and only enqueues itself if that
   * queue is empty.
   */
  private static final LinkedList serverImpls = new LinkedList();
  
  /*
   * Creates a TunneledSocketImpl which tunnels using HTTP protocol.
   */
  public TunneledSocketImpl() {
    this(HTTP_PROTOCOL) ;
  }
  
  /*
   * Creates a TunneledSocketImpl which will tunnel using the given protocol.
   */
  public TunneledSocketImpl(String scheme) {
    this.scheme = scheme ;
    out = new TunneledOutputStream(this);
  }
  
  /*
   * create the server socket with info from the given TunneledSocketImpl.
   */
  private TunneledSocketImpl(TunneledSocketImpl impl, boolean server) throws IOException {
    // Bound to the client instance, so writes from the server side are posted with the client's
    // connection ID and serialized on the client's lock.
    out = new TunneledOutputStream(impl);
    this.server = server;
    // The server side gets its own pipe; the client's response thread writes into it.
    inpipe = new PipedInputStream();
    outpipe = new PipedOutputStream(inpipe);
    this.host = impl.host;
    this.address = impl.address;
    this.scheme = impl.scheme ;
    this.closed = false;    
  }
  
  boolean isServer() {
      return server;
  }
  
  /*
   * Create the socket. We don't do anything here.
   */
  protected void create( boolean stream ) throws IOException {
  }

  /*
   * Open the connection to the host, and then do the login.
   * If the socket is a server socket (i.e. server) then just return.
   * After successful login, create the pipes and spawn a thread to
   * read data back from the HTTP response and write it to the pipes.
   */
  protected void connect(InetAddress address, int port)
    throws IOException
  {
    connect( new InetSocketAddress( address, port )) ;
  }

  /*
   * Connects to the given host and port.
   */
  protected void connect(String host, int port) 
      throws IOException {
    connect( new InetSocketAddress( host, port )) ;
  }
  protected void connect(SocketAddress address, int timeout)
      throws IOException {
    // The timeout is ignored, and an address that is not an InetSocketAddress fails the cast.
    connect( (InetSocketAddress) address ) ;
  }  

  /*
   * Binding is not supported by the tunnel; this is ignored.
   */
  protected void bind(InetAddress host, int port) 
    throws IOException {
  }

  protected void listen(int backlog) 
    throws IOException {
  }

  protected synchronized void accept(SocketImpl s)
    throws IOException {
  }
 
  /*
   * Pass back the input pipe, failing if the tunnel is closed.
   */
  protected InputStream getInputStream()
    throws IOException {
    // A null pipe means connect never completed, so it is reported as closed.
    if( inpipe == null || isClosed() ) {
      throw new IOException("The tunnel is closed");
    }
    return inpipe;
  }

  /*
   * Pass back the output stream, failing if the tunnel is closed.
   */
  protected OutputStream getOutputStream()
    throws IOException {
    if( out == null || isClosed() ) {
      throw new IOException("The tunnel is closed");
    }
    return out;
  }
  
  protected int available() 
    throws IOException {
    if( inpipe == null || isClosed() ) {
      throw new IOException("The tunnel is closed");
    }
    return inpipe.available();
  }

  protected synchronized void close()
    throws IOException {
    // Setting closed ends the loop in run(), which then closes both output pipes. out.close() does
    // nothing. A client whose login failed has no pipe.
    if( inpipe != null ) inpipe.close(); // Close the input pipe
    out.close(); // Close the output stream
    closed = true;
  }

  private synchronized boolean isClosed() {
    return closed;
  }

  protected void shutdownInput()
    throws IOException {
  }

  protected void shutdownOutput()
    throws IOException {
  }
   
  protected void sendUrgentData(int data)
    throws IOException {
  }
   
  public Object getOption(int optID)
    throws SocketException {
    return null;
  }

  public void setOption(int optID, Object value)
    throws SocketException {
  }
   
  /**
   * A server-side instance returns at once. It is connected through the client instance that
   * created it.
   */
  private synchronized void connect( InetSocketAddress remoteAddr )
      throws IOException {
    
    // Do nothing if we're a server, because we're not sending data out.
    if( isServer() ) return;

    this.host = remoteAddr.getHostName() ;
    this.port = remoteAddr.getPort() ;
    this.address = remoteAddr.getAddress() ;

    // Initial request to start tunneling
    String init = getProtocolName() + " dummy WLREQS " +
	   "8.1.0.0" + " dummy \n"; 
    // The login string holds spaces and a newline, so it is encoded before going into the query
    // string.
    init = URLEncoder.encode( init );    
      
    URL iurl = new URL(getProtocolName(), host, port,
      "/bea_wls_internal/iiop/ClientLogin" +
      TUNNELING_URL_EXTENSION +
      "?wl-login=" + init +
      "&rand=" + TunnelUtils.getNextRandom() +
      "&HL=" + 12);
      
    URLConnection urlc = createURLConnection(iurl);

    urlc.setUseCaches(false);
    InputStream is = null ;
    try {
      is = urlc.getInputStream();
      String field = urlc.getHeaderField( "WL-Result" );
      if( field == null ) {
	throw new ProtocolException( "Tunneling result unspecified - is the " +
	  "HTTP server at host: '" + host + "' and port: '" + port + 
	  "' a WebLogic Server?" ) ;
      } else if( !field.equals( "OK" ) ) {
	throw new ProtocolException( 
	  "Tunneling result not OK, result: '" + field + "'"
	) ;
      }
      
      urlc.getHeaderField( "WL-Version" ) ;
      connectionID = urlc.getHeaderField( "Conn-Id" ) ;
      if( connectionID == null ) {
	throw new ProtocolException( 
	  "Tunneling could not ascertain a connection ID from the server" 
	) ;
      }
      // The connection params are read only to consume them from the response body.
      DataInputStream dis = new DataInputStream( is ) ;
      // read out the connection params - not used for local tunneledsockets
      TunnelUtils.readConnectionParams( dis ) ;
    } finally {
      // The response is drained even when a check above throws.
      TunnelUtils.drainStream( is ) ;
    }
    
    // Pipes exist only after a successful login, so stream getters fail before then.
    closed = false;
    inpipe = new PipedInputStream();
    outpipe = new PipedOutputStream( inpipe );

    serverImpl = new TunneledSocketImpl( this, true ) ;  
    // Hand the server-side instance to a waiting server socket, or queue it until one calls
    // getOrQueueServerImpl.
    synchronized( serverSockets ) {
      try {
        ((TunneledServerSocket)serverSockets.removeFirst()).accept( serverImpl ) ;
      } catch( NoSuchElementException nse ) {
        // Do nothing - no one is waiting for the connection, so we add to
        // serverImpls and wait for a server socket.
        serverImpls.add( serverImpl ) ;
      }
    }

    Thread t = new Thread( this, "Tunneling Response Thread" ) ;
    // Daemon, so the polling thread never keeps the JVM alive.
    t.setDaemon( true ) ;
    t.start() ;
  }  
  
  TunneledSocketImpl getServerImpl() {
    return serverImpl ;
  }

  /**
   * Only valid on the server-side instance. The port is narrowed to a short for the ListenPoint;
   * the bits are kept, so 40000 is stored as -25536.
   */
  void setLocalAddress( SocketAddress addr ) throws IOException {
    if( ! isServer() ) {
      throw new SocketException( "Can only setLocalAddress on server sockets" ) ;
    }
    InetSocketAddress inetAddr = (InetSocketAddress)addr ;
    localport = inetAddr.getPort() ;
    BiDirInterceptor.setGlobalListenPoint( 
        new ListenPoint( inetAddr.getAddress().getHostAddress(), (short) inetAddr.getPort() ) ) ;
  }
  
  /**
   * Returns a queued server-side instance, or queues ss and returns null; a later connect then
   * passes the instance to ss.accept.
   */
  static TunneledSocketImpl getOrQueueServerImpl( ServerSocket ss ) {
    synchronized( serverSockets ) { 
      try {
        return (TunneledSocketImpl)serverImpls.removeFirst() ;
      } catch( NoSuchElementException nse ) {
        // No one is waiting for the connection - queue it
        serverSockets.add( ss ) ;
        return null ;
      }
    }
  }
    
  /*
  * Polls the server for incoming data and writes it to the pipes until
  * the socket is closed. A failed poll closes it.
  */
  public void run() {

    byte buf[] = new byte[READ_PIPE_SIZE];
    
    // Any failure closes the tunnel, so the loops end and the readers see end of stream.
    while( !isClosed() ) {
      InputStream is = null ;
      try {
        while ( !isClosed() ) {
          // each response is routed by its own type
          boolean writeToserverImpl = false ;
          int field = -1 ;
          // The connection ID is passed in the URL.
          URL url = new URL(getProtocolName(), host, port,
             "/bea_wls_internal/iiop/ClientRecv" +
             TUNNELING_URL_EXTENSION + 
             getRequestArgs());

          URLConnection urlc = createURLConnection(url);
          urlc.setUseCaches(false);
          is = urlc.getInputStream();

          String result = urlc.getHeaderField( "WL-Result" ) ;
          if( result == null ) {
	    throw new ProtocolException( "Tunneling result unspecified - is the " +
	    "HTTP server at host: '" + host + "' and port: '" + port + 
	    "' a WebLogic Server?" ) ;
          } else if( result.equals( "RETRY" ) ) {
	    is.close();
	    continue;
          }
	
	  // if the response header doesn't have type info or it isn't valid, ignore it
	  try {
	    String sendType = 
	      urlc.getHeaderField( "WL-Type" ) ;
	    if( sendType != null ) {
	      // WL-Type picks the destination pipe. Types 0, 2 and 3 go to the server-side instance;
	      // any other non-negative type goes to this instance.
	      field = Integer.parseInt(sendType) ;
	      // these types are destined for the server-side instance
	      if( field == 0  
	          || field == 2 
	          || field == 3 ) {
	        writeToserverImpl = true;
 	      }
	    }
	  } catch (NumberFormatException nfe) {
	  }
	
	  // A missing or unparsable type leaves field at -1 and fails the poll the same way a non-OK
	  // result does.
	  if( ! result.equals( "OK" ) || field < 0) {
	    TunnelUtils.drainStream( is ) ;
	    throw new ProtocolException( 
	      "Tunneling result not OK, result: '" + result + "', " +
	      "id: '" + connectionID + "'"
	    ) ;
	  } // else OK

          int len;
          // Reads until the response ends. PipedOutputStream.write blocks while the pipe is full,
          // until the reader consumes data.
          while ((len = is.read(buf)) >= 0) {
            if (writeToserverImpl) {
              serverImpl.outpipe.write(buf, 0, len) ;
            } else {
              outpipe.write(buf, 0, len) ;
            }
          }
          if (writeToserverImpl) {
            serverImpl.outpipe.flush() ;
          } else {
            outpipe.flush() ;
          }
          is.close() ;
        }
      } catch( ThreadDeath td ) {
	    throw td ;
      } catch( Throwable th ) {	
	try { if( is != null ) { is.close() ; } } catch (IOException io) { }
	synchronized( this ) { closed = true ; }

      }
    }
    // Closing both output pipes lets readers on either side see end of stream.
    try {
     outpipe.close(); 
     serverImpl.outpipe.close();
    } catch ( IOException e) {
	// Swallow any exceptions.
    } 
  }     
  
  /**
   * create a connection to the Servlet-HTTP tunneling handler using
   * the specified URL. Subclasses may override this to control how
   * connections are made.
   * @param url which is used to create the connection for  IIOP tunneling
   * over HTTP.
   */ 
  protected URLConnection createURLConnection(URL url) throws IOException
  {
     return url.openConnection();
  }

  /**
   * Each array write becomes one HTTP POST. Single-byte writes are rejected, and close() is a
   * no-op, so closing this stream leaves the tunnel open.
   */
  private static class TunneledOutputStream extends OutputStream {

    private TunneledSocketImpl sock;

    private TunneledOutputStream(TunneledSocketImpl sock) {
      this.sock = sock;
    }

    public void write(int b) 
      throws IOException {
        throw new IOException("write(int) not supported");
    }

    public void write(byte[] b) 
      throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) 
      throws IOException {
        sock.write(b, off, len);
    }

    public void close() 
    throws IOException {
    }
  };
    
  /*
   * Write a stream of data to the remote end via HTTP POST.
   */
  private synchronized void write( byte[] data, int off, int len )
    throws IOException {        
    if( isClosed() ) {
      throw new IOException("The tunnel is closed");
    }
    URL url = new URL(getProtocolName(), host, port,
              "/bea_wls_internal/iiop/ClientSend" +
              TUNNELING_URL_EXTENSION +
              getRequestArgs());
      
    URLConnection urlc = createURLConnection( url );
    urlc.setUseCaches( false );

    InputStream is = null;
    try {
      // Must be set before getOutputStream, or URLConnection refuses to give an output stream.
      urlc.setDoOutput( true );
      OutputStream uros = urlc.getOutputStream();
      uros.write( data, off, len );
      uros.flush();                // Just in case

      is = urlc.getInputStream();
      String result = urlc.getHeaderField( "WL-Result" );
      if( result == null ) {
        throw new ProtocolException( "Tunneling result unspecified - is the " +
          "HTTP server at host: '" + host + "' and port: '" + port + 
          "' a WebLogic Server?" ) ;
      } else if( ! result.equals( "OK" ) ) {
        throw new ProtocolException( 
          "Tunneling result not OK, result: '" + result + "', " +
          "id: '" + connectionID + "'"
        ) ;
      } // else OK
    } finally {
      TunnelUtils.drainStream( is ) ;
    }
  }

  /**
   * Debug output tagged with this instance's identity hash.
   */
  private final void p(String s) {
    System.out.println("<TunneledSocketImpl ("
      + System.identityHashCode(this) 
      + ")>: " + s);
  }
}

/**
 * Declares no fields or methods.
 */
class TunneledSocketImpl$1 {}
