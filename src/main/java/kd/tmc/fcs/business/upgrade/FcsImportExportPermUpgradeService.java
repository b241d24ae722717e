/*
 * Runs after the SQL upgrade and upgrades import and export permission items on several FCS forms
 * by calling PermissionServiceHelper.appendPermItemAuthUpgrade once per form. Each call gets rows
 * that pair a form and permission item with a target form and permission item, plus an array
 * holding PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID. Import is paired with the add-new item
 * on the two culling forms. Export is paired with the query item on every form in
 * EXPORT_FORM_LIST. The helper's output for each call is logged.
 */
package kd.tmc.fcs.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * fcs导入导出权限升级
 *
 */
public class FcsImportExportPermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(FcsImportExportPermUpgradeService.class);

    /**  导入权限*/
    private static final String IMPORT_PERM_ID = "4730fc9f000003ae";
    /**  导出权限*/
    private static final String EXPORT_PERM_ID = "4730fc9f000004ae";

    /**  查询权限*/
    private static final String QUERY_PERM_ID = "47150e89000000ac";
    /**  新增权限*/
    private static final String ADDNEW_PERM_ID = "47156aff000000ac";

    /**  导出单据*/
    private static final List<String> EXPORT_FORM_LIST = Arrays.asList("fcs_payaccess",
    		"fcs_checkctrl",
            "fcs_riskfeature_culling",
            "fcs_riskscene_culling");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result is marked warning before the try, so a run that finishes without an exception
        // still carries that level.
        result.setEl("warning");
        try {

            result.setLog("FcsImportExportPermUpgradeService start---");

            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{"fcs_riskfeature_culling", ADDNEW_PERM_ID, "fcs_riskfeature_culling", IMPORT_PERM_ID, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{}
            );
            StringBuilder upgradeProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, upgradeProcessInfo);
            logger.info("资金公共服务权限升级 表单：fcs_riskfeature_culling 导入权限升级完成：" + upgradeProcessInfo);


            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{"fcs_riskscene_culling", ADDNEW_PERM_ID, "fcs_riskscene_culling", IMPORT_PERM_ID, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{}
            );
            // Clearing the shared builder before each call limits each log line to the output of
            // that call alone.
            upgradeProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, upgradeProcessInfo);
            logger.info("资金公共服务权限升级 表单：fcs_riskscene_culling 导入权限升级完成：" + upgradeProcessInfo);

            // The two culling forms appear in this list too, so they receive the export pairing as
            // well as the import pairing above.
            for (String exportUpgradeForm : EXPORT_FORM_LIST) {
                oldEntPerItem2NewMapList = Arrays.asList(
                        new Object[]{exportUpgradeForm, QUERY_PERM_ID, exportUpgradeForm, EXPORT_PERM_ID, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        new Object[]{}
                );
                upgradeProcessInfo.setLength(0);
                PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, upgradeProcessInfo);
                logger.info("资金公共服务权限升级 表单：" + exportUpgradeForm + " 导出权限升级完成：" + upgradeProcessInfo);
            }

            result.setLog("FcsImportExportPermUpgradeService end---");

        } catch (Exception e) {
            // Any exception stops the remaining forms. The result then reports failure with the
            // exception message, and the full stack trace goes to the log.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("资金公共服务权限升级异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }
}
