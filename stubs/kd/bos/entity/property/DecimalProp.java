/*
 * Stand-in for the host platform's decimal (amount) property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp(String name) {
        super(name);
    }
}
