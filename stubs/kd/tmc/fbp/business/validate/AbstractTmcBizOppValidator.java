/*
 * Stand-in for the treasury library's operation validator base. The host calls getSelector, loads
 * the records, puts the option variables into getOption(), calls validate, then reads
 * getErrorMessages().
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractTmcBizOppValidator {

    private final OperateOption option = new OperateOption();
    private final List<String> errorMessages = new ArrayList<>();

    /**
     * The fields to load for validate; a new mutable list that subclasses add to.
     */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);

    protected void addErrorMessage(ExtendedDataEntity entity, String message) {
        errorMessages.add(message);
    }

    public OperateOption getOption() {
        return option;
    }

    /**
     * The messages added so far, in the order added.
     */
    public List<String> getErrorMessages() {
        return Collections.unmodifiableList(errorMessages);
    }
}
