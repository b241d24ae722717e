/*
 * Stand-in for the treasury library's query property list: properties added with an alias, read
 * back as a select list or as the added entries.
 */
package kd.tmc.fbp.common.bean;

import java.util.ArrayList;
import java.util.List;

public class EntityPropInfo {

    private final String prop;
    private final String name;
    private final List<EntityPropInfo> props = new ArrayList<>();

    public EntityPropInfo() {
        this(null, null);
    }

    private EntityPropInfo(String prop, String name) {
        this.prop = prop;
        this.name = name;
    }

    /**
     * Appends the property under the alias and returns this list.
     */
    public EntityPropInfo addProp(String prop, String alias) {
        props.add(new EntityPropInfo(prop, alias));
        return this;
    }

    /**
     * "prop alias,prop alias,..." in the order added.
     */
    public String getQueryProps() {
        StringBuilder sb = new StringBuilder();
        for (EntityPropInfo info : props) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(info.prop).append(' ').append(info.name);
        }
        return sb.toString();
    }

    public List<EntityPropInfo> getProps() {
        return props;
    }

    /**
     * The alias of an added entry.
     */
    public String getName() {
        return name;
    }
}
