package weblogic.corba.client.cluster;

import java.io.IOException;

import com.sun.corba.se.impl.logging.OMGSystemException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;

/**
 * ClusterInterceptor will add target info to the request service context
 * and receives cluster related service context from the reply
 */

public final class ClusterInterceptor extends org.omg.CORBA.LocalObject
implements ClientRequestInterceptor {

    /**
     * TAG_WLS_CLUSTER_KEY used as the tag in the ComponentProfile 
     */
    final static int TAG_WLS_CLUSTER_KEY = 0x42454103;

    /**
     * VENDOR_INFO_CLUSTER used as serviceId in the service context 
     * passed within Requests and Replies between cluster members 
     */
    final static int VENDOR_INFO_CLUSTER = 0x42454103;

    /**
     * Exception Ids
     */
    final static String COMM_FAILURE_ID = "IDL:omg.org/CORBA/COMM_FAILURE:1.0";
    final static String MARSHAL_ID = "IDL:omg.org/CORBA/MARSHAL:1.0";
    final static String OBJECT_NOT_EXIST_ID = "IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0";
    final static String BAD_PARAM_ID = "IDL:omg.org/CORBA/BAD_PARAM:1.0";

    private final static boolean DEBUG = false;

    private Current piCurrent;
    private Codec   codec;
    private int     slot;
    
    public ClusterInterceptor (Current c, Codec codec, int slot) {
        this.piCurrent = c;
        this.codec = codec;
        this.slot = slot;
    }

    public java.lang.String name() {
        return "ClusterInterceptor";
    }

    public void destroy() {}

    /**
     * Registers target info the first time a target is seen, may redirect the call for load
     * balancing, and attaches the cluster version context. Codec mismatches are swallowed, so the
     * request then goes out without redirection or version context.
     */
    public void send_request(ClientRequestInfo ri)
    throws ForwardRequest {

        TargetInfo ti;
        try {
            ti = TargetInfo.findTargetInfo(ri.effective_target());
            if (ti == null) {
                // This is the first time we've attempted to contact this target, (e.g. this
                // is the first time we're receiving a remote reference), so extract the 
                // target information now to make it available to target info mappings 
                ti = TargetInfo.findOrCreateTargetInfo(
                    ri.effective_target(), getClusterComponent(ri), codec);
            }

            // Calculate target for the next request
            // If we caused a request to be sent to a target, throw
            // the following ForwardRequest exception to have the request
            // sent again to the next forward target
            org.omg.CORBA.Object target = loadBalance(ri);
            // Compared by identity. No forward is raised when the selected replica is already the
            // current target.
            if (target != null && target != ri.effective_target())
                throw new ForwardRequest(target);

            // Add ServiceContext with the version number to the request
            if(ti != null && ti != TargetInfo.NULL_TARGET_INFO) {
                ServiceContext context = ti.getVersionContext();
                // Passing true replaces any context already present with the same id.
                ri.add_request_service_context(context, true);
            }
        } catch (TypeMismatch tm) {
        } catch (FormatMismatch fm) { 
        }
    }

    public void send_poll(ClientRequestInfo ri) {
    }

    /**
     * Records the cluster context from the reply. When the reply carries none, null is passed on
     * to updateTargetInfo.
     */
    public void receive_reply(ClientRequestInfo ri) {

        // Parse the Context, if we got one
        try {                
            VendorInfoCluster vci = getClusterContext(ri);                
            TargetInfo.updateTargetInfo(ri.effective_target(), vci, codec);
        } catch (TypeMismatch tm) {
        } catch (FormatMismatch fm) {
        }        
    }

    public void receive_exception(ClientRequestInfo ri)
    throws ForwardRequest {
        // Only returns a target for the exceptions failOver accepts.
        org.omg.CORBA.Object target = failOver(ri);
        if (target != null && target != ri.effective_target())
            throw new ForwardRequest(target);
    }

    public void receive_other(ClientRequestInfo ri) {
    }



    /**
     * Cluster version of LoadBalance
     *
     * @return object      the object to forward request to (or null if there is no forwarding to be done)
     * 
     */
    public org.omg.CORBA.Object loadBalance(ClientRequestInfo ri) {        

        TargetInfo ti = TargetInfo.findTargetInfo(ri.effective_target());
        // No balancing without cluster data or with a single target.
        if (ti == null || ti == TargetInfo.NULL_TARGET_INFO || ti.onlyOneTarget())
            return null;

        /**
         * This code ensures that on each interception chain one and only one
         * request is going to be forwarded.
         */
        if (ti.invoking()) {
            ti.setInvoking(false);
            return null;
        } else { 
            org.omg.CORBA.Object replica = ti.selectNextTarget();
            if (replica == null) {
                return null; 
            } else {
                ti.setInvoking(true);                
                return replica;
            }            
        }
    }

    /**
     * Cluster version of 
     *     - FailOver()
     *     - RemoveMember()
     *
     * @return object      the object to forward request to
     */    
    public org.omg.CORBA.Object failOver(ClientRequestInfo ri) {
        
        // Only system exceptions are failover candidates; normal replies and user exceptions
        // return null.
        if (ri.reply_status() != SYSTEM_EXCEPTION.value)
            return null;
            
        // A system exception is encoded as repository id, minor code and completion status, in
        // that order.
        InputStream in = ri.received_exception().create_input_stream();
        String exidl = in.read_string();
        int exminorid = in.read_long();
        int excompletionstatus = in.read_long();                    
        
        try {
            in.close();
        } catch (IOException ioe) {
        }

        // Check for Caught Exceptions
        if (!(exidl.equals(COMM_FAILURE_ID) ||
            exidl.equals(MARSHAL_ID) ||
            exidl.equals(OBJECT_NOT_EXIST_ID) ||
            ( exidl.equals(BAD_PARAM_ID) && 
              exminorid == OMGSystemException.SO_BAD_ADDRESS))) {
            return null;
        }

        
        TargetInfo ti = TargetInfo.findTargetInfo(ri.effective_target());            
        if (ti == null || ti == TargetInfo.NULL_TARGET_INFO)
             return null;      
        
        org.omg.CORBA.Object target = null;
        
        // Locking on ti serializes failovers that share this TargetInfo. The lookup is repeated
        // inside the lock in case another thread replaced it.
        synchronized (ti) {                           
            // do this again in case somebody else has processed this failure
            // and returned a target
            ti = TargetInfo.findTargetInfo(ri.effective_target());            
            if (ti == null || ti == TargetInfo.NULL_TARGET_INFO)
                return null;                  
            
            // The failed target is dropped before a new one is chosen.
            ti.removeMember(ri.effective_target());
               
            // Retries while replicas remain, when the call did not complete, or when it may have
            // completed and the component is idempotent. COMPLETED_YES never fails over.
            if ( ti.getReplicas() != null && ti.getReplicas().length > 0 &&
                 (excompletionstatus == CompletionStatus._COMPLETED_NO ||
                  (excompletionstatus == CompletionStatus._COMPLETED_MAYBE &&
                   ti.clusterComponent.idempotent)) ) {
                // Marks the forwarded call so that loadBalance clears the flag instead of choosing
                // yet another replica.
                ti.setInvoking(true);
                target = ti.selectFailoverTarget();
            } else {
                target = null; 
            }            
        }
        
        return target;        
    }
    
    // helper methods to retrieve the cluster component info from a ClientRequestInfo object    
    private ClusterComponent getClusterComponent(ClientRequestInfo ri)
    throws TypeMismatch, FormatMismatch {
        // Only BAD_PARAM with this one minor code is turned into null; every other minor code is
        // rethrown.
        try {
            TaggedComponent tc = ri.get_effective_component(TAG_WLS_CLUSTER_KEY);
            Any any = codec.decode_value(tc.component_data, ClusterComponentHelper.type());
            return ClusterComponentHelper.extract(any);            
        } catch (BAD_PARAM bp) {
            if (bp.minor != OMGSystemException.INVALID_COMPONENT_ID) {
                throw bp;
            } else {
                // the target carries no cluster component
                return null;                
            }
        }        
    }
    
    // helper methods to retrieve the cluster context info from a ClientRequestInfo object    
    private VendorInfoCluster getClusterContext(ClientRequestInfo ri)
    throws TypeMismatch, FormatMismatch {
        // Only BAD_PARAM with this one minor code is turned into null; every other minor code is
        // rethrown.
        try {
            ServiceContext sc = ri.get_reply_service_context(VENDOR_INFO_CLUSTER);
            Any any = codec.decode_value(sc.context_data, VendorInfoClusterHelper.type());
            return VendorInfoClusterHelper.extract(any);            
        } catch (BAD_PARAM bp) {
            if (bp.minor != OMGSystemException.INVALID_SERVICE_CONTEXT_ID) {
                throw bp;
            } else {
                // the reply carries no cluster context
                return null;                
            }
        }
    }


    // Debugging
    protected static void p(String s) {
        System.err.println("<ClusterInterceptor> " + s);
    }

    private final static org.omg.CORBA.portable.Delegate delegate(
    org.omg.CORBA.Object oo) {
        // The cast assumes a stub derived from ObjectImpl; any other implementation throws
        // ClassCastException.
        return ((org.omg.CORBA.portable.ObjectImpl)oo)._get_delegate();
    }

    // Print out the info about a CORBA Object
    final static String printObject(org.omg.CORBA.Object oo) {
        // Lists repository ids separated by "; ", then the stub class and the delegate hash. For
        // example: "<Typeids: [a; b], Stub: X>: <1f>".
        if(oo == null) return "<null>";
        StringBuffer result = new StringBuffer("<Typeids: [");
        String[] ids = ((org.omg.CORBA.portable.ObjectImpl)oo)._ids();
        if(ids.length > 0) {
            for(int i=0;i<ids.length-1;++i) {
                result.append(ids[i]).append("; ");
            }
            result.append(ids[ids.length-1]);
        }
        result.append("], Stub: ").append(oo.getClass().getName()).append(">: ").append(printObject(delegate(oo)));
        return result.toString();
    }

    // Print the info about a CORBA Delegate
    final static String printObject(org.omg.CORBA.portable.Delegate dd) {
        StringBuffer result = new StringBuffer("<");
        // The delegate is identified by its hash code in hex.
        result.append(Integer.toHexString(dd.hashCode()));
        result.append(">");
        return result.toString();
    }
}
