/*
 * How a suspected-duplicate rule acts on a bill: control it, let it land for confirmation, or
 * only warn. The values are compared with the ctrltype field of suspected-duplicate records.
 */
package kd.tmc.fcs.common.enums;

/**
 * 疑似防重控制方式
 */
public enum SuspectCtrlTypeEnum {

    /** 控制 */
    CONTROL("control"),
    /** 落地 */
    LANDING("landing"),
    /** 预警 */
    WARNING("warning");

    private final String value;

    SuspectCtrlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
