/*
 * Stand-in for the treasury library's operation service base. The host calls getSelector, loads
 * the selected records, puts the operation's variables into getOperationVariable(), then calls
 * process.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

    private final Map<String, String> operationVariable = new HashMap<>();

    /**
     * The fields to load for process; a new mutable list that subclasses add to.
     */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    /**
     * The operation's variables; the host fills this map before process.
     */
    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }
}
