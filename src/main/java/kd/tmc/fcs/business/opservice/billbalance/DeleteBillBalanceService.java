/*
 * Deletes bill-dimension balances for the selected config records, passing their ids to
 * BillDimBalanceService along with optional bill ids and a date range taken from the operation
 * variables.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DeleteBillBalanceService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(8);
        sic.add("billno");
        sic.add("billentity.number");
        sic.add("billbalentity.number");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> variable = this.getOperationVariable();
        Date beginDate = str2Date(variable.get("beginDate"));
        Date endDate = str2Date(variable.get("endDate"));
        String selBillIds = variable.get("billIds");
        Set<Object> billIds = null;
        if (EmptyUtil.isNoEmpty(selBillIds)) {
            // 转换为单据id集合
            billIds = Arrays.stream(selBillIds.split(",")).map(Long::parseLong).collect(Collectors.toSet());
        }
        List<Long> configIds = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toList());
        BillDimBalanceService balanceService = new BillDimBalanceService(new BillDimDataDAOServiceImpl());
        balanceService.deleteBillBalanceByBillDimConfig(configIds, billIds, beginDate, endDate);
    }
    
    private Date str2Date(String value) {
    	// An absent or empty variable becomes null, so that bound is passed on unset.
    	return EmptyUtil.isNoEmpty(value) ? DateUtils.stringToDate(value, "yyyy-MM-dd") : null;
    }

}
