/*
 * Variant of SSLORBSocketFactory whose server and client sockets go through the tunnel, choosing
 * the https scheme for SSL endpoints.
 */
package weblogic.corba.client.http;

import com.sun.corba.se.connection.EndPointInfo;
import com.sun.corba.se.connection.GetEndPointInfoAgainException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import weblogic.corba.client.security.SSLORBSocketFactory;

public class TunneledSSLORBSocketFactory extends SSLORBSocketFactory
{
	private static final String HTTPS_SCHEME = "https";
	public ServerSocket createServerSocket(String type, int port)
		throws IOException 
	{
		// The type argument is ignored, so every server socket is tunneled.
		return new TunneledServerSocket(port);
	}


    public Socket createSocket (EndPointInfo endPointInfo)
    	throws IOException, GetEndPointInfoAgainException 
    {
    	// SSL endpoints are tunneled over https, all others over the default scheme
    	if ("IIOP_SSL_WLS".equals(endPointInfo.getType()))
    		return new TunneledSocket(endPointInfo.getHost(), endPointInfo.getPort(), HTTPS_SCHEME);
    	else
    		return new TunneledSocket(endPointInfo.getHost(), endPointInfo.getPort());
	}


	/**
	 *	Print a message.
	 */
	protected static void p(String msg) {
		System.err.println("<TunneledSSLORBSocketFactory> " + msg);
	}
}
