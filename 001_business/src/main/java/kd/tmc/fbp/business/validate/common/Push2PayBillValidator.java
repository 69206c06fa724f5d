/*
 * Rejects an operation on any bill that still has downstream cas_paybill records whose bill status
 * is neither G nor F. A payment bill matches when its header sourcebillid or any entry's
 * e_sourcebillid equals the bill id. Each offending bill gets its own error listing the matching
 * payment bill numbers. Batches whose entity is tm_businessbill are not checked at all.
 */
package kd.tmc.fbp.business.validate.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * <p>单据已存在下游付款处理单（状态不为 G、F）时，不允许继续操作</p>
 */
public class Push2PayBillValidator extends AbstractTmcBizOppValidator {

    /**
     * Entity names for which the whole validation is skipped.
     */
    private static final Set<String> EXCLUDE_ENTITYS = new HashSet<>(Collections.singleton("tm_businessbill"));
    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // The entity type is read from the first element only, so dataEntitys must be non-empty.
        // The whole batch is treated as that one type.
        String entityName = dataEntitys[0].getDataEntity().getDynamicObjectType().getName();
        if(EXCLUDE_ENTITYS.contains(entityName))
            return;

        for(ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            long billId = bill.getLong("id");
            QFilter filter = new QFilter("sourcebillid", "in", billId)
                    .or("entry.e_sourcebillid", "in", billId);
            // The status condition is ANDed onto the combined OR. For example, a payment bill in
            // status G is ignored whether it matched through the header or through an entry.
            filter = filter.and("billstatus", "not in", Arrays.asList("G", "F"));

            DynamicObjectCollection paybills = QueryServiceHelper.query("cas_paybill", "billno", filter.toArray());
            if(!paybills.isEmpty()) {
                // distinct keeps each payment bill number once, even if the query returns it
                // several times, for example when several entries match.
                String billnos = paybills.stream().map(p->p.getString("billno")).distinct().collect(Collectors.joining(","));
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已存在下游付款处理单据:%s。", "Push2PayBillValidator_01", "tmc-fbp-business"), billnos));
            }
        }
    }
}
