/*
 * Stand-in for the treasury library's application ids.
 */
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {

    FCS("fcs");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
