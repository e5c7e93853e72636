/*
 * Stand-in for the old ORB connection SPI's ORBSocketFactory, which no registry serves. It
 * declares the old-style methods and hands the host ORB's legacy socket-factory calls on to
 * them, so that the ORB loads a factory by com.sun.CORBA.legacy.connection.ORBSocketFactoryClass.
 */
package com.sun.corba.se.connection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.corba.se.internal.core.IOR;
import com.sun.corba.se.spi.transport.SocketInfo;

import org.omg.CORBA.ORB;

public interface ORBSocketFactory extends com.sun.corba.se.spi.legacy.connection.ORBSocketFactory {

	ServerSocket createServerSocket(String type, int port) throws IOException;

	EndPointInfo getEndPointInfo(ORB orb, IOR ior, EndPointInfo endPointInfo);

	Socket createSocket(EndPointInfo endPointInfo)
		throws IOException, GetEndPointInfoAgainException;

	default SocketInfo getEndPointInfo(ORB orb, com.sun.corba.se.spi.ior.IOR ior,
		SocketInfo socketInfo) {
		return getEndPointInfo(orb, new IOR(ior), (EndPointInfo)socketInfo);
	}

	default Socket createSocket(SocketInfo socketInfo)
		throws IOException, com.sun.corba.se.spi.legacy.connection.GetEndPointInfoAgainException {
		return createSocket((EndPointInfo)socketInfo);
	}
}
