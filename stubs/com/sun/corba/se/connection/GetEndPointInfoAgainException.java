/*
 * Stand-in for the old ORB connection SPI's GetEndPointInfoAgainException, which no registry
 * serves: the host ORB's legacy exception under its old name.
 */
package com.sun.corba.se.connection;

public class GetEndPointInfoAgainException
	extends com.sun.corba.se.spi.legacy.connection.GetEndPointInfoAgainException {

	public GetEndPointInfoAgainException(EndPointInfo endPointInfo) {
		super(endPointInfo);
	}
}
