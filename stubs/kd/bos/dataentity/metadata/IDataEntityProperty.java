/*
 * Stand-in for the host platform's entity property: a property has a name and belongs to the
 * type that declares it.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

    String getName();

    /** The type that declares this property: a head type, or an entry type under it. */
    DynamicObjectType getParent();
}
