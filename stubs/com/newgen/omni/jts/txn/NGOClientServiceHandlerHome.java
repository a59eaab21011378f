// Stand-in for the Jts server's EJB home interface: the type that a JNDI lookup of the server's
// bean is narrowed to. The application server hosting the bean supplies the object; no member of
// it is called here.
package com.newgen.omni.jts.txn;

public interface NGOClientServiceHandlerHome extends java.rmi.Remote
{
}
