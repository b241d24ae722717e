/*
 * Checks that the permission upgrade grants the import item where the add-new item is held and the
 * export item where the query item is held, per id and form, and grants nothing beyond that.
 */
package kd.tmc.fcs.business.upgrade;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class FcsImportExportPermUpgradeServiceTest {

    /**
     * Permission item ids, used both for the grants and for the checks.
     */
    private static final String QUERY = "47150e89000000ac", ADDNEW = "47156aff000000ac";
    private static final String IMPORT = "4730fc9f000003ae", EXPORT = "4730fc9f000004ae";

    @Test
    public void importFollowsAddNewAndExportFollowsQuery() {
        PermissionServiceHelper.grantPermItem(501L, "fcs_riskscene_culling", ADDNEW);
        PermissionServiceHelper.grantPermItem(501L, "fcs_checkctrl", QUERY);
        PermissionServiceHelper.grantPermItem(502L, "fcs_payaccess", ADDNEW);

        UpgradeResult result = new FcsImportExportPermUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fcs", "perm.sql");

        assertTrue(result.isSuccess());
        assertTrue(PermissionServiceHelper.hasPermItem(501L, "fcs_riskscene_culling", IMPORT));
        assertTrue(PermissionServiceHelper.hasPermItem(501L, "fcs_checkctrl", EXPORT));
        // Query on fcs_checkctrl leads to export only, and 502 held add-new, not query, so it gets
        // no export.
        assertFalse(PermissionServiceHelper.hasPermItem(501L, "fcs_checkctrl", IMPORT));
        assertFalse(PermissionServiceHelper.hasPermItem(502L, "fcs_payaccess", EXPORT));
    }
}
