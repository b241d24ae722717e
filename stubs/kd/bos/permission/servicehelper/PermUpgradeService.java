/*
 * Stand-in for the host platform's permission upgrade base class; it adds nothing here.
 */
package kd.bos.permission.servicehelper;

public class PermUpgradeService {
}
