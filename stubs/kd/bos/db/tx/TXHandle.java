/*
 * Stand-in for the host platform's transaction handle: after markRollback, close undoes the
 * writes made to the in-memory store since the transaction began.
 */
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

public class TXHandle implements AutoCloseable {

    private final Map<String, List<DynamicObject>> before = InMemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            InMemoryStore.restore(before);
        }
    }
}
