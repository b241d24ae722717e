/*
 * Stand-in for the host platform's operation options: the option variables of one operation call.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    /**
     * The option variables; the host puts them into this map.
     */
    public Map<String, String> getVariables() {
        return variables;
    }
}
