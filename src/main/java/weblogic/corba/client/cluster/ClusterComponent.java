/*
 * Plain data record for a cluster component: a load-balancing algorithm name, two failover flags,
 * a JNDI name, an array of replica references and a version number. ClusterComponentHelper
 * marshals it field by field.
 */
package weblogic.corba.client.cluster;

import org.omg.CORBA.portable.IDLEntity;

public final class ClusterComponent implements IDLEntity {

    public String algorithm = null;
    public boolean idempotent = false;
    public boolean stickToFirstServer = false;
    public String jndiName = null;
    /**
     * Stays null after the no-argument constructor. It must be set before the helper writes the
     * record, because the sequence writer reads its length.
     */
    public org.omg.CORBA.Object[] replicas = null;
    public long version = 0;

    public ClusterComponent() {
    }

    public ClusterComponent(
        String algorithm_,
        boolean idempotent_,
        boolean stickToFirstServer_,
        String jndiName_,
        org.omg.CORBA.Object[] replicas_,
        long version_) {

        algorithm = algorithm_;
        idempotent = idempotent_;
        stickToFirstServer = stickToFirstServer_;
        jndiName = jndiName_;
        replicas = replicas_;
        version = version_;
    }
}
