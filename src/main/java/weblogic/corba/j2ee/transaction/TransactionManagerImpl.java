package weblogic.corba.j2ee.transaction;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.UUID;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.otid_t;

/**
 * Client transactions, one per thread, whose propagation context the TransactionInterceptor
 * sends with each request. The server coordinates them, so the context names no coordinator
 * or terminator. The state is per thread and kept out of the instance, which travels through
 * an Any.
 */
public class TransactionManagerImpl implements UserTransaction, Serializable {

  /**
   * Kept per thread, so all instances on one thread share a single transaction.
   */
  private static final class State {
    PropagationContext context = null;
    boolean rollbackOnly = false;
    int timeout = 0;
  }

  private static final ThreadLocal state = new ThreadLocal() {
    protected Object initialValue() {
      return new State();
    }
  };

  private static State state() {
    return (State)state.get();
  }

  public void begin() throws NotSupportedException {
    State s = state();
    if (s.context != null) {
      throw new NotSupportedException("A transaction is already active");
    }
    UUID uuid = UUID.randomUUID();
    // The 16 bytes of a random UUID make the transaction id.
    byte[] tid = ByteBuffer.allocate(16)
      .putLong(uuid.getMostSignificantBits())
      .putLong(uuid.getLeastSignificantBits()).array();
    // The timeout is taken at begin; setTransactionTimeout affects only later transactions.
    s.context = new PropagationContext(s.timeout,
      new TransIdentity(null, null, new otid_t(0, 0, tid)),
      new TransIdentity[0], ORB.init().create_any());
    // A flag left over from an earlier transaction must not reach the new one.
    s.rollbackOnly = false;
  }

  /**
   * The propagation context of the calling thread's transaction, or null without one.
   */
  public PropagationContext get_txcontext() {
    return state().context;
  }

  public void commit() throws RollbackException {
    State s = active();
    // The context is cleared before the rollback check, so the thread can begin again even after a
    // RollbackException.
    s.context = null;
    if (s.rollbackOnly) {
      throw new RollbackException("The transaction was marked for rollback");
    }
  }

  public void rollback() {
    active().context = null;
  }

  public void setRollbackOnly() {
    active().rollbackOnly = true;
  }

  /**
   * Commit, rollback and setRollbackOnly throw IllegalStateException without a transaction.
   */
  private State active() {
    State s = state();
    if (s.context == null) {
      throw new IllegalStateException("No transaction is active");
    }
    return s;
  }

  public int getStatus() {
    State s = state();
    if (s.context == null) {
      return Status.STATUS_NO_TRANSACTION;
    }
    return s.rollbackOnly ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
  }

  public void setTransactionTimeout(int seconds) {
    state().timeout = seconds;
  }
}
