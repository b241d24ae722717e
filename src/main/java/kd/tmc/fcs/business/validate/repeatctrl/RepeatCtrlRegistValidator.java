/*
 * Checks a repeat-control registration record before a business operation runs, and adds an error
 * message for each misconfiguration instead of throwing. getSelector declares the head, entry and
 * sub-entry fields that the checks read, so they are loaded into each data entity. validate first
 * requires at least one of the two switches to be on. When amount control is on, it walks every
 * collection-rule entry row, checks the source and target amount settings, calls checkIsRight for
 * each side, and then checks the linked-target sub-entry rows. The rule-versus-field comparison is
 * the same in the sub-entry loop and in checkIsRight: a head-level decimal field must go with rule
 * "Head", and a field at any other level with any other rule.
 */
package kd.tmc.fcs.business.validate.repeatctrl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepeatCtrlRegistValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds to the parent selector every field that validate and checkIsRight read, including the
     * seq of both entry levels used in messages; a field dropped here would not be loaded on the
     * data entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> list = super.getSelector();
        list.add("ctrlentity");
        list.add("opreat");
        list.add("entryentity");
        list.add("subentryentity");
        list.add("isrepeat");
        list.add("isctrlamt");
        list.add("srcentity");
        list.add("srcrule");
        list.add("issrcmulamt");
        list.add("srcmulamt_tag");
        list.add("srcamtfield");
        list.add("targetrule");
        list.add("istargetmulamt");
        list.add("targetmulamt_tag");
        list.add("targetamtfield");
        list.add("othertargetentity");
        list.add("othertargetamtfield");
        list.add("isothermulamt");
        list.add("othermulamt_tag");
        list.add("enable");
        list.add("entryentity.seq");
        list.add("subentryentity.seq");
        return list;
    }

    /**
     * Each entity collects its own errors, and checks go on after a failure, so one record can
     * report several problems at once.
     */
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            boolean isRepeat = dataEntity.getBoolean("isrepeat");
            boolean isCtrlAmt = dataEntity.getBoolean("isctrlamt");
            // Rejects the record when both repeat prevention and amount control are off, since
            // then there is nothing to control.
            if (!isRepeat && !isCtrlAmt) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("防重推和防超额至少选一个打开。", "RepeatCtrlRegistValidator_2", "tmc-fcs-business", new Object[0]));
            }
            // Rule rows are only checked when amount control is on; with only repeat prevention
            // on, the entry is ignored.
            if (isCtrlAmt) {
                DynamicObjectCollection entryEntitys = dataEntity.getDynamicObjectCollection("entryentity");
                if (EmptyUtil.isEmpty(entryEntitys)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("请录入“防超额设置”的采集规则。", "RepeatCtrlRegistValidator_3", "tmc-fcs-business", new Object[0]));
                }
                for (DynamicObject entryRow : entryEntitys) {
                    String srcRule = entryRow.getString("srcrule");
                    String targetRule = entryRow.getString("targetrule");
                    // A source rule that sums the entry cannot be paired with a target rule that
                    // takes entry rows one by one; every other pairing passes this check.
                    if ("EntrySum".equals(srcRule) && "EntrySingle".equals(targetRule)) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("源单采集规则“单据体合计”与目标单采集规则“单据体逐一”配置有误，请重新选择有效的采集规则。", "RepeatCtrlRegistValidator_4", "tmc-fcs-business", new Object[0]));
                    }
                    // Each side needs a multi-amount tag when its multi-amount flag is set, or a
                    // single amount field otherwise; only one of the two is checked per side.
                    if (entryRow.getBoolean("issrcmulamt")) {
                        if (EmptyUtil.isEmpty(entryRow.getString("srcmulamt_tag"))) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护源单多金额采集。", "RepeatCtrlRegistValidator_5", "tmc-fcs-business", new Object[0]));
                        }
                    } else if (EmptyUtil.isEmpty(entryRow.getString("srcamtfield"))) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护源单金额字段。", "RepeatCtrlRegistValidator_8", "tmc-fcs-business", new Object[0]));
                    }
                    if (entryRow.getBoolean("istargetmulamt")) {
                        if (EmptyUtil.isEmpty(entryRow.getString("targetmulamt_tag"))) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护目标单多金额采集。", "RepeatCtrlRegistValidator_6", "tmc-fcs-business", new Object[0]));
                        }
                    } else if (EmptyUtil.isEmpty(entryRow.getString("targetamtfield"))) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护目标单金额字段。", "RepeatCtrlRegistValidator_9", "tmc-fcs-business", new Object[0]));
                    }

                    // 校验 采集金额字段 与 采集规则 对应
                    checkIsRight(extendedDataEntity,entryRow,"srcrule","srcamtfield","srcentity");
                    // Source fields are resolved against the bill named in srcentity and target
                    // fields against ctrlentity, both read from the head of the record.
                    checkIsRight(extendedDataEntity,entryRow,"targetrule","targetamtfield","ctrlentity");


                    DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentryentity");
                    if (EmptyUtil.isNoEmpty(subEntry)) {
                        // The target rule and row number of the parent row are read once and
                        // shared by all of its sub-rows.
                        String curRule = entryRow.getString("targetrule");
                        int rowSeq = entryRow.getInt("seq");
                        subEntry.forEach(row -> {
                            // Sub-rows with no linked target bill are skipped entirely.
                            if (EmptyUtil.isNoEmpty(row.getDynamicObject("othertargetentity"))){
                                // In multi-amount mode only the tag is required and the field
                                // checks below are not run.
                                if (row.getBoolean("isothermulamt") && EmptyUtil.isEmpty(row.getString("othermulamt_tag"))) {
                                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护“目标单关联采集”>“目标单多金额采集”。", "RepeatCtrlRegistValidator_7", "tmc-fcs-business", new Object[0]));
                                }
                                String propFiled = row.getString("othertargetamtfield");
                                if (!row.getBoolean("isothermulamt")) {
                                    if (EmptyUtil.isEmpty(propFiled)) {
                                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护目标单关联采集-目标单金额字段。", "RepeatCtrlRegistValidator_1", "tmc-fcs-business", new Object[0]));
                                        // return only leaves the lambda for this sub-row, so the
                                        // remaining sub-rows are still checked.
                                        return;
                                    }
                                    // The field is looked up in the metadata of the linked bill,
                                    // found by its number, not in the controlled bill.
                                    String billEntity = row.getDynamicObject("othertargetentity").getString("number");
                                    MainEntityType MainType = EntityMetadataCache.getDataEntityType(billEntity);
                                    // Only the last path segment is searched; for example
                                    // "entryentity.amount" splits into two parts and "amount" is
                                    // looked up.
                                    String[] pLevel = propFiled.split("\\.");
                                    IDataEntityProperty property = MainType.findProperty(pLevel[pLevel.length - 1]);
                                    int subRowSeq = row.getInt("seq");
                                    // A property that is not found gives null, which also fails
                                    // this instanceof test, so an unknown name gets the same
                                    // message as a non-decimal field.
                                    if (!(property instanceof DecimalProp)) {
                                        addErrorMessage(extendedDataEntity,
                                                String.format(ResManager.loadKDString("请在第%1$s行采集规则的第%2$s行关联采集中选择正确的金额字段。",
                                                        "RepeatCtrlRegistValidator_12", "tmc-fcs-business", new Object[0]),rowSeq, subRowSeq));
                                        return;
                                    }else{
                                        // A property whose parent has no parent is treated as a
                                        // head-level field, so it needs rule "Head"; a deeper
                                        // field must use any other rule.
                                        if (property.getParent().getParent() == null) {
                                            if (!"Head".equals(curRule)) {
                                                addErrorMessage(extendedDataEntity,
                                                        String.format(ResManager.loadKDString("采集规则的第%1$s行目标单采集规则和其目标单关联采集的第%2$s行金额字段不一致。",
                                                                "RepeatCtrlRegistValidator_13", "tmc-fcs-business", new Object[0]),rowSeq, subRowSeq));
                                            }
                                        } else {
                                            if ("Head".equals(curRule)) {
                                                addErrorMessage(extendedDataEntity,
                                                        String.format(ResManager.loadKDString("采集规则的第%1$s行目标单采集规则和其目标单关联采集的第%2$s行金额字段不一致。",
                                                                "RepeatCtrlRegistValidator_13", "tmc-fcs-business", new Object[0]),rowSeq, subRowSeq));
                                            }
                                        }
                                    }

                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * 校验金额字段和采集规则是否一致
     * @param extendedDataEntity 当前单据拓展数据
     * @param entryRow 录入行
     * @param ruleProp 采集规则 字段
     * @param amtProp 金额字段 字段
     * @param entityProp 单据 字段
     */
    private void checkIsRight(ExtendedDataEntity extendedDataEntity, DynamicObject entryRow, String ruleProp, String amtProp, String entityProp) {
        // The amount field may be a dotted path; only its last segment is used below.
        String propFiled = entryRow.getString(amtProp);
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // The bill number comes from the head reference named by entityProp and is resolved before
        // the empty check below.
        String billEntity = dataEntity.getDynamicObject(entityProp).getString("number");
        MainEntityType MainType = EntityMetadataCache.getDataEntityType(billEntity);
        String curRule = entryRow.getString(ruleProp);
        // The entry row number is passed as the message argument so the user can find the faulty
        // row.
        int index = entryRow.getInt("seq");

        // With no amount field or no rule there is nothing to compare, so the check ends without
        // an error.
        if (EmptyUtil.isAnyoneEmpty(new Object[]{propFiled, curRule})) {
            return;
        }
        String[] pLevel = propFiled.split("\\.");
        IDataEntityProperty property = MainType.findProperty(pLevel[pLevel.length - 1]);
            // Same decimal check as for sub-rows: a missing or non-decimal property stops further
            // checks for this side.
            if (!(property instanceof DecimalProp)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请正确选择采集规则的第%s行金额字段。", "RepeatCheckCtrlTabAmtEdit_3", "tmc-fcs-business", new Object[]{index}));
                return;
            }

            // Same head-level test as in validate: a head field needs "Head", and an entry field
            // must not use it.
            if (property.getParent().getParent() == null) {
                if (!"Head".equals(curRule)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行采集规则的金额字段与采集规则不一致。", "RepeatCtrlRegistValidator_11", "tmc-fcs-business", new Object[]{index}));
                }
            } else {
                if ("Head".equals(curRule)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行采集规则的金额字段与采集规则不一致。", "RepeatCtrlRegistValidator_11", "tmc-fcs-business", new Object[]{index}));
                }
            }
    }
}
