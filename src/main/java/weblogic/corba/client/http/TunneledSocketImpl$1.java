package weblogic.corba.client.http;

/**
 * Declares no fields or methods.
 */
class TunneledSocketImpl$1 {}
