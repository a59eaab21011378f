// Stand-in for the Jts server's client: a connection to the Jts server that a caller holds and hands
// to JtsImgSrvr. The server's state is kept in this JVM, so a connection carries nothing but the
// cached home of the server's client service, which the callers clear to force a new lookup.
package Jdts.Client;

public class JtsConnection
{
	// Cached home of the server's client service (looked up through JNDI by a real client)
	public static Object clientServiceHandlerHome;
}
