/*
 * Stand-in for the old ORB connection SPI's EndPointInfo, which no registry serves: it is the
 * host ORB's legacy SocketInfo (type, host, port) under its old name.
 */
package com.sun.corba.se.connection;

import com.sun.corba.se.spi.transport.SocketInfo;

public interface EndPointInfo extends SocketInfo {
}
