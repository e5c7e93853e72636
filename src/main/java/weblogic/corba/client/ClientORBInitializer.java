/*
 * Wires the client's cluster, security and transaction request interceptors into an ORB as it
 * starts. post_init resolves the PICurrent and builds one CDR codec, hands each interceptor that
 * pair and a slot of its own, adds all three to the ORB, and publishes the security and
 * transaction ones under their NAME constants.
 */
package weblogic.corba.client;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

import weblogic.corba.client.cluster.ClusterInterceptor;
import weblogic.corba.client.security.SecurityInterceptor;
import weblogic.corba.client.transaction.TransactionInterceptor;

/**
 * Loads the client's cluster, security and transaction interceptors into an ORB, and registers
 * the last two as initial references for ClientORBInfo.
 */
public class ClientORBInitializer extends LocalObject implements ORBInitializer {

	public ClientORBInitializer() {
	}


    /**
     * Nothing is done here: PICurrent and CodecFactory are resolved in post_init.
     */
    public void pre_init(ORBInitInfo info) {
	}


    /**
     * Any failure during setup is rethrown as INTERNAL with the original cause attached.
     */
    public void post_init(ORBInitInfo info) {
	    try {
			Current piCurrent = CurrentHelper.narrow(info.resolve_initial_references("PICurrent"));
			org.omg.IOP.CodecFactory codecFactory = CodecFactoryHelper.narrow(info.resolve_initial_references("CodecFactory"));
			// CDR encapsulation, GIOP version 1.2; the three interceptors share this one codec.
			Codec codec = codecFactory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1 , (byte)2));

			// Slot ids can only be allocated during ORB initialization. Each interceptor gets a
			// distinct id, so their per-request values in PICurrent never overwrite one another.
			ClusterInterceptor cluster = new ClusterInterceptor(piCurrent, codec, info.allocate_slot_id());
			SecurityInterceptor security = new SecurityInterceptor(piCurrent, codec, info.allocate_slot_id());
			TransactionInterceptor transaction = new TransactionInterceptor(piCurrent, codec, info.allocate_slot_id());

			info.add_client_request_interceptor(cluster);
			info.add_client_request_interceptor(security);
			info.add_client_request_interceptor(transaction);
			info.register_initial_reference(SecurityInterceptor.NAME, security);
			info.register_initial_reference(TransactionInterceptor.NAME, transaction);
		} catch (Throwable th) {
			// Throwable is caught, so errors are wrapped too. INTERNAL is unchecked, so it can
			// leave post_init, which declares no checked exception.
			INTERNAL ex = new INTERNAL(th.getMessage());
			ex.initCause(th);
			throw ex;
		}
	}
}
