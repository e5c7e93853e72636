/*
 * Keeps, for each clustered CORBA object reference, its replica list, its cluster version and the
 * load-balancing selector that picks which replica a call goes to. A static table maps every known
 * reference, and each of its replicas, to one shared TargetInfo, keyed by delegate identity
 * through ObjectKey. findOrCreateTargetInfo fills the table, findTargetInfo reads it, and
 * updateTargetInfo rebinds it when a newer replica list arrives. Each instance encodes its version
 * as a VENDOR_INFO_CLUSTER service context ready to send. It hands out replicas through
 * selectNextTarget and selectFailoverTarget, which move a shared index under the instance lock.
 */
package weblogic.corba.client.cluster;

import java.util.ArrayList;
import java.util.HashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ServiceContext;

import weblogic.corba.iiop.cluster.PrimarySecondarySelector;
import weblogic.corba.iiop.cluster.RandomSelector;
import weblogic.corba.iiop.cluster.RoundRobinSelector;
import weblogic.corba.iiop.cluster.Selector;
import weblogic.corba.iiop.cluster.ServerAffinitySelector;
import weblogic.corba.iiop.cluster.StickySelector;

/*
 * Class that manages references to targets for a given object.
 */
public final class TargetInfo {
	private static final boolean DEBUG = false;
	
	/**
	 * Shared by all threads, and every read and write goes through synchronized (objectTable).
	 * Each value is either a clustered TargetInfo or NULL_TARGET_INFO.
	 */
	private static final HashMap objectTable = new HashMap();
	/**
	 * Placeholder stored for references without a cluster component, so later lookups find an
	 * entry; it has no replicas and a null selector.
	 */
	static final TargetInfo NULL_TARGET_INFO = new TargetInfo();

	VendorInfoCluster clusterContext;	
	ClusterComponent clusterComponent;

	private org.omg.CORBA.Object[] replicas;
	private static final org.omg.CORBA.Object[] OBJECT_ARRAY_TYPE = new org.omg.CORBA.Object[0];
	private long version;
	private ServiceContext versionContext;
	private final Selector selector;
	/**
	 * Index into replicas of the replica last selected; starts at 0.
	 */
	private int current;
	
	/**
	 * Per-thread flag that reads false on each thread until setInvoking is called on that thread.
	 */
	private ThreadLocal inInvoke = new ThreadLocal() {
		protected Object initialValue() {
			return new Boolean(false);
		}
	};

	
	/*
	 * Constructor for the placeholder used when an object has no cluster component.
	 */	
	private TargetInfo() {
		selector = null;
	}
	

	/*
	 * Constructor building target info from a cluster component.
	 */
	TargetInfo(ClusterComponent clusterComponent, Codec codec) {
		this.clusterComponent = clusterComponent;
		replicas = clusterComponent.replicas;
		version = clusterComponent.version;
		createVersionClusterContext(codec);
		current = 0;

		// Exact names are tested before the suffix, so "round-robin" picks the round-robin
		// selector while "round-robin-affinity" ends in "-affinity" and picks the server affinity
		// selector; any unknown name falls back to sticky.
		if (clusterComponent.algorithm.equals("random")) {
			selector = RandomSelector.SELECTOR;
		} else if (clusterComponent.algorithm.equals("round-robin")) {
			selector = RoundRobinSelector.SELECTOR;
		} else if (clusterComponent.algorithm.endsWith("-affinity")) {
			selector = ServerAffinitySelector.SELECTOR;
		} else if (clusterComponent.algorithm.equals("primary-secondary")) {
			selector = PrimarySecondarySelector.SELECTOR;
		} else {
			selector = StickySelector.SELECTOR;
		}
	}
	
		
	
	/**
	 * Utility class wrapping objects in a hashMap to determine object identity
	 */
	private static final class ObjectKey {
		private final int hash;
		private final ObjectImpl obj;
		private final Delegate del;
		
		ObjectKey(org.omg.CORBA.Object obj) {
			this.obj = (ObjectImpl)obj;
			this.del = this.obj._get_delegate();
			// The delegate's hash is used, so different stubs over the same delegate land in the
			// same bucket.
			this.hash = del.hashCode();
		}
		
		public int hashCode() {
			return this.hash;
		}
		
		public boolean equals(Object other) {
			try {			
				// Cheap rejection comes first; an argument that is not an ObjectKey either fails
				// here or throws ClassCastException below and yields false.
				if (this.hashCode() != other.hashCode())
					return false;

				ObjectKey casted = (ObjectKey)other;
				
				// objects with differing single, specific type IDs are never equal;
				// the generic Object type ID is left to the delegate comparison
				if (!obj._ids()[0].equals(casted.obj._ids()[0]) && obj._ids().length == 1 && casted.obj._ids().length == 1 && !obj._ids()[0].equals(OBJECT_ID) && !casted.obj._ids()[0].equals(OBJECT_ID))
					return false;

				// Final identity is decided by the ORB delegate's equals on the two stubs.
				return del.equals(obj, casted.obj);			
			} catch (ClassCastException ex) {
				return false;
			}
		}
		
		private static final String OBJECT_ID = "IDL:omg.org/CORBA/Object:1.0";
		private static final int OBJECT_HASH = OBJECT_ID.hashCode();
	}
	
	
	final long getVersion() {
		return version;
	}

	
	final ServiceContext getVersionContext() {
		return versionContext;
	}
	

	private void createVersionClusterContext(Codec codec) {
		try {
			// set up codec to encode VendorInfoCluster service context
			VendorInfoCluster vendorInfoCluster = new VendorInfoCluster(version, new org.omg.CORBA.Object[0]);
			// The payload carries only the version, with an empty replica list.
			Any clusterAny = ORB.init().create_any();					
			VendorInfoClusterHelper.insert(clusterAny, vendorInfoCluster);
			byte[] clusterBytes = codec.encode_value(clusterAny);

			// create ServiceContext from bytes
			versionContext = new ServiceContext(ClusterInterceptor.VENDOR_INFO_CLUSTER, clusterBytes);			
		} catch (InvalidTypeForEncoding ex) {
		}
	}

	
	final org.omg.CORBA.Object[] getReplicas() {
		return replicas;
	}

	
	final boolean invoking() {
		return ((Boolean)inInvoke.get()).booleanValue();
	}

	
	final void setInvoking(boolean value) {
		inInvoke.set(new Boolean(value));
	}
	

	final boolean onlyOneTarget() {
		// True for a null list, or for zero or one replica.
		return replicas == null || replicas.length <= 1;
	}
	
	
	final synchronized org.omg.CORBA.Object selectNextTarget() {
		if (replicas == null || replicas.length == 0) {
			return null;
		} else {
			// The old index is kept so that, when the selector lands on the same replica or
			// stickToFirstServer holds it, null is returned to signal that no other target was
			// chosen.
			int last = current;
			if (!clusterComponent.stickToFirstServer) {
				current = selector.select(current, replicas.length);
			}
			return (last == current) ? null : replicas[current];
		}					
	}
	
	
	final synchronized org.omg.CORBA.Object selectFailoverTarget() {
		// Unlike selectNextTarget, this always steps through the selector and returns the replica
		// even if the index is unchanged; replicas must be non-null and non-empty, so it is not
		// for NULL_TARGET_INFO.
		current = selector.select(current, replicas.length);
		return replicas[current];
	}
	
	
	private static final ObjectKey objectKey(org.omg.CORBA.Object obj) {
		return new ObjectKey(obj);
	}
	
	
	/**
	 * Rebinds every replica of the object's entry to the new replica list. Entries for old
	 * replicas other than obj are removed first, so a replica dropped from the cluster is no
	 * longer mapped. Nothing changes for an obj without a clustered TargetInfo.
	 */
	public static void updateTargetInfo(org.omg.CORBA.Object obj, VendorInfoCluster cluster, Codec codec) {
		if (cluster == null)
			return;
		
		synchronized (objectTable) {
			TargetInfo curTargetInfo = (TargetInfo)objectTable.get(objectKey(obj));
			// a target without a cluster component keeps no replicas to update
			if (curTargetInfo == null || curTargetInfo == NULL_TARGET_INFO)
				return;
			for (int i =0; i < curTargetInfo.replicas.length; i++) {
				// obj's own entry is kept whether it matches by reference or by key, so the
				// reference being updated still maps to this instance.
				if (curTargetInfo.replicas[i] != obj && !objectKey(curTargetInfo.replicas[i]).equals(objectKey(obj))) {
					objectTable.remove(objectKey(curTargetInfo.replicas[i]));
				}
			}
			// Fields are replaced in place, so every key already mapped to this shared instance
			// sees the new list.
			curTargetInfo.clusterContext = cluster;
			curTargetInfo.version = cluster.version;
			curTargetInfo.createVersionClusterContext(codec);
			curTargetInfo.replicas = cluster.replicas;
			for (int i =0; i < curTargetInfo.replicas.length; i++) {
				objectTable.put(objectKey(curTargetInfo.replicas[i]), curTargetInfo);
			}
		}
	}	


	public synchronized void removeMember(org.omg.CORBA.Object replica) {
		if (replicas.length > 0) {
			ArrayList list = new ArrayList(replicas.length-1);
			for (int i=0; i<replicas.length; i++) {
				// _is_equivalent drops every entry that refers to the same object, duplicates
				// included; an absent replica leaves the contents unchanged, though the array is
				// rebuilt.
				if (!replicas[i]._is_equivalent(replica)) {
					list.add(replicas[i]);
				}
			}
			// Passing the empty typed array makes toArray return an org.omg.CORBA.Object[].
			replicas = (org.omg.CORBA.Object[])list.toArray(OBJECT_ARRAY_TYPE);
		}
	}
	

	public static TargetInfo findOrCreateTargetInfo(org.omg.CORBA.Object obj, ClusterComponent clusterComponent, Codec codec) {
		TargetInfo result;		
		synchronized (objectTable) {
			result = (TargetInfo)objectTable.get(objectKey(obj));
			if (result == null) {
				// The given reference and every replica are keyed to the same new instance, so a
				// later lookup through any replica finds it.
				if (clusterComponent != null) {
					result = new TargetInfo(clusterComponent, codec);
					objectTable.put(objectKey(obj), result);
					for (int i =0; i < result.replicas.length; i++) {
						objectTable.put(objectKey(result.replicas[i]), result);
					}				
				 } else {
				 	// On this first call with no component, null is returned while the placeholder
				 	// is stored; later calls for the same reference return NULL_TARGET_INFO.
				 	objectTable.put(objectKey(obj), NULL_TARGET_INFO);
				 }
			}
		}

		return result;
	}
	
	
	public static TargetInfo findTargetInfo(org.omg.CORBA.Object obj) {
		TargetInfo result;		
		synchronized (objectTable) {
			// Null when the reference was never registered.
			result = (TargetInfo)objectTable.get(objectKey(obj));
		}

		return result;
	}
	
	
	protected static void p(String s) {
		System.err.println("<TargetInfo> " + s);
	}
}
