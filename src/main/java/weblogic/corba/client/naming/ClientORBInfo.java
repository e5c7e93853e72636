package weblogic.corba.client.naming;

import javax.security.auth.Subject;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.CurrentHelper;

import weblogic.corba.client.security.SecurityInterceptor;
import weblogic.corba.client.transaction.TransactionInterceptor;
import weblogic.corba.j2ee.naming.ORBInfo;

public class 
ClientORBInfo 
  extends ORBInfo
{
    private Current piCurrent;
    private TransactionInterceptor txInterceptor;
    private SecurityInterceptor secInterceptor;

    /**
      * Create an ORBInfo which wraps the supplied ORB and keeps track of
      * some interceptors we're interested in.
      *
      * @param orb ORB instance that this ORBInfo wraps.
      */
    public ClientORBInfo( ORB orb ) {
	super( orb );
	// All three references must be registered with the ORB. A missing name becomes an INITIALIZE
	// system exception, and an object of the wrong type fails the cast, so construction fails
	// either way.
	try {
	    // We obtain the PI current
	    piCurrent = 
		CurrentHelper.narrow(orb.resolve_initial_references("PICurrent"));
	    
	    // Obtain the transaction and security interceptors
	    txInterceptor = 
		(TransactionInterceptor)orb.resolve_initial_references("TransactionInterceptor");
	    secInterceptor = 
		(SecurityInterceptor)orb.resolve_initial_references("SecurityInterceptor");
	} catch( InvalidName in ) {
	    throw new INITIALIZE( in.getMessage() );
	}
    }

    /**
     * Delegates to the transaction interceptor found at construction.
     */
    public void setTransaction(UserTransaction current) throws SystemException {
	txInterceptor.setTransaction(current);
    }

    /**
     * Delegates to the security interceptor found at construction.
     */
    public void setSubject(Subject subj) {
	secInterceptor.setSubject(subj);
    }

}
