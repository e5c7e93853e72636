package weblogic.corba.client.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicReference;

import javax.transaction.RollbackException;
import javax.transaction.Status;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import standin.StandIn;
import weblogic.corba.client.Clients;
import weblogic.corba.client.cluster.ORBSocketFactory;
import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.corba.j2ee.naming.ORBInfo;
import weblogic.corba.j2ee.transaction.TransactionManagerImpl;

class TransactionTest {

	private StandIn standIn;
	private ORB orb;

	@AfterEach
	void stop() {
		if (orb != null) orb.destroy();
		if (standIn != null) standIn.stop();
	}

	private static StandIn.Record last() {
		return StandIn.records.get(StandIn.records.size() - 1);
	}

	@Test
	void aCallInATransactionCarriesItsOtidAndNoneAfterCommit() throws Exception {
		standIn = StandIn.start("-port", "0");
		orb = Clients.start(ORBSocketFactory.class.getName());
		NamingContextExt root = NamingContextExtHelper.narrow(orb.string_to_object(standIn.reference()));
		TransactionManagerImpl tm = new TransactionManagerImpl();
		// Attaches the transaction manager to the current ORB info, the one Clients.start set up.
		ORBHelper.getORBHelper().getCurrent().setTransaction(tm);

		tm.begin();
		root.to_name("in");
		assertEquals(HexFormat.of().formatHex(tm.get_txcontext().current.otid.tid), last().otid);
		tm.commit();
		root.to_name("after");
		// Makes sure the last record is the call made after commit before its otid is read.
		assertEquals("to_name", last().operation);
		assertNull(last().otid);
	}

	@Test
	void aThreadStartedAfterSetCurrentSeesTheSameORBInfo() throws Exception {
		orb = Clients.start(ORBSocketFactory.class.getName());
		ORBInfo info = ORBHelper.getORBHelper().getCurrent();
		AtomicReference<ORBInfo> seen = new AtomicReference<>();
		Thread t = new Thread(() -> seen.set(ORBHelper.getORBHelper().getCurrent()));
		t.start();
		// The join makes the other thread's result visible before it is compared.
		t.join();
		assertSame(info, seen.get());
	}

	@Test
	void anORBWithoutClientORBInitializerFailsWithINITIALIZE() {
		// A plain ORB.init without properties registers none of the client's initializers.
		orb = ORB.init(new String[0], null);
		assertThrows(INITIALIZE.class, () -> ORBHelper.getORBHelper().createORBInfo(orb));
	}

	@Test
	void commitAfterSetRollbackOnlyRollsBack() throws Exception {
		TransactionManagerImpl tm = new TransactionManagerImpl();
		tm.begin();
		tm.setRollbackOnly();
		assertEquals(Status.STATUS_MARKED_ROLLBACK, tm.getStatus());
		assertThrows(RollbackException.class, tm::commit);
		// After the rollback no transaction remains, so a second commit throws
		// IllegalStateException.
		assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
		assertThrows(IllegalStateException.class, tm::commit);
	}
}
