package weblogic.corba.client.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import standin.StandIn;
import weblogic.corba.client.Clients;

class ClusterTest {

	private StandIn standIn;
	private ORB orb;
	private NamingContextExt root;

	@AfterEach
	void stop() {
		// Both are null-checked, because a start that fails partway leaves fields unset.
		if (orb != null) orb.destroy();
		if (standIn != null) standIn.stop();
	}

	private void start(String... options) throws Exception {
		standIn = StandIn.start(options);
		orb = Clients.start(ORBSocketFactory.class.getName());
		root = NamingContextExtHelper.narrow(orb.string_to_object(standIn.reference()));
	}

	/** Calls n times and answers the replica that served each call. */
	private List<String> call(int n) throws Exception {
		List<String> served = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			root.to_name("x");
			// Relies on each call leaving exactly one record, the last in the list.
			served.add(StandIn.records.get(StandIn.records.size() - 1).replica);
		}
		return served;
	}

	@Test
	void roundRobinSpreadsCallsAndFailsOverAStoppedReplica() throws Exception {
		// idempotent: the ORB reports the failed first write to a stopped replica as
		// COMPLETED_NO or COMPLETED_MAYBE, whichever of its reader and writer fails first
		start("-port", "0", "-replicas", "3", "-idempotent");
		// An uncounted first call; the order asserted next assumes it has already been made.
		root._non_existent();
		assertEquals(List.of("replica2", "replica0", "replica1"), call(3));

		standIn.stopReplica(2);
		// With replica2 stopped, calls alternate between the two replicas left.
		assertEquals(List.of("replica1", "replica0", "replica1"), call(3));
	}

	@Test
	void aReplyWithANewerViewChangesTheReplicas() throws Exception {
		start("-port", "0", "-replicas", "3");
		call(1);
		standIn.stopReplica(0);
		call(1);
		TargetInfo ti = TargetInfo.findTargetInfo(root);
		// After replica0 stops, the reply with the newer view leaves two of the three replicas, at
		// version 2.
		assertEquals(2, ti.getVersion());
		assertEquals(2, ti.getReplicas().length);
	}

	@Test
	void stickToFirstServerKeepsTheFirstReplica() throws Exception {
		start("-port", "0", "-replicas", "3", "-stick");
		assertEquals(List.of("replica0", "replica0", "replica0"), call(3));
	}

	@Test
	void primarySecondaryCallsThePrimaryUntilItFails() throws Exception {
		start("-port", "0", "-replicas", "2", "-algorithm", "primary-secondary", "-idempotent");
		assertEquals(List.of("replica0", "replica0"), call(2));
		standIn.stopReplica(0);
		assertEquals(List.of("replica1", "replica1"), call(2));
	}

	@Test
	void noFailoverForCompletedYesNorForMaybeUnlessIdempotentWithAReplicaLeft() throws Exception {
		start("-port", "0", "-replicas", "2", "-idempotent");
		call(1);
		standIn.failNext(new COMM_FAILURE(0, CompletionStatus.COMPLETED_YES));
		assertThrows(COMM_FAILURE.class, () -> root.to_name("x"));
		// stop is called by hand here, since the AfterEach method runs only once, at the end.
		stop();

		start("-port", "0", "-replicas", "2");
		call(1);
		standIn.failNext(new COMM_FAILURE(0, CompletionStatus.COMPLETED_MAYBE));
		assertThrows(COMM_FAILURE.class, () -> root.to_name("x"));
		stop();

		start("-port", "0", "-replicas", "2", "-idempotent");
		call(1);
		standIn.failNext(new COMM_FAILURE(0, CompletionStatus.COMPLETED_MAYBE));
		// COMPLETED_YES never fails over, and COMPLETED_MAYBE fails over only with -idempotent.
		assertEquals(List.of("replica1"), call(1));
		stop();

		// the view now holds one replica: when it fails, none is left to fail over to
		start("-port", "0", "-replicas", "2", "-idempotent");
		call(1);
		standIn.stopReplica(1);
		call(2);
		standIn.failNext(new COMM_FAILURE(0, CompletionStatus.COMPLETED_MAYBE));
		assertThrows(COMM_FAILURE.class, () -> root.to_name("x"));
	}
}
