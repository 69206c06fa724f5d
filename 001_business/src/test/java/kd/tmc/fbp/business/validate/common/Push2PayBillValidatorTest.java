/*
 * Tests that unauditing cfm_loanbill bills is blocked while cas_paybill bills still point at them,
 * and that tm_businessbill batches skip that check. Each test starts from an empty data store and
 * runs the real unaudit operation through the operation service.
 */
package kd.tmc.fbp.business.validate.common;

import static kd.tmc.fbp.business.Seed.obj;
import static kd.tmc.fbp.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class Push2PayBillValidatorTest {

    @BeforeEach
    void reset() {
        DataStore.clear();
    }

    @Test
    void b5BlocksBillsWithLivePayBillsNamingEachOnce() {
        DynamicObject lb1 = save(obj("cfm_loanbill", "billno", "LB-1"));
        DynamicObject lb2 = save(obj("cfm_loanbill", "billno", "LB-2"));
        // PAY-1 reaches LB-1 only through two entry rows, and its header source is zero, so the
        // expected message must still list it just once. PAY-2 reaches LB-1 through its header
        // instead.
        payBill("PAY-1", "C", 0L, lb1.getPkValue(), lb1.getPkValue());
        payBill("PAY-2", "A", lb1.getPkValue());
        // PAY-3 in status G and PAY-4 in status F both point at LB-2, yet LB-2 still unaudits, so
        // these statuses do not block.
        payBill("PAY-3", "G", lb2.getPkValue());
        payBill("PAY-4", "F", 0L, lb2.getPkValue());

        OperationResult result = unaudit("cfm_loanbill", lb1, lb2);

        // Every blocking pay bill of one loan bill is joined into a single message for that key.
        assertEquals(Map.of(lb1.getPkValue(), List.of("已存在下游付款处理单据:PAY-1,PAY-2。")), result.getErrors());
        assertEquals(List.of(lb2.getPkValue()), result.getSuccessPkIds());
    }

    @Test
    void businessBillBatchesAreNotChecked() {
        DynamicObject bill = save(obj("tm_businessbill", "billno", "BB-1"));
        // A pay bill in status C blocks a loan bill in the first test, yet this business bill
        // still unaudits.
        payBill("PAY-1", "C", bill.getPkValue());

        assertTrue(unaudit("tm_businessbill", bill).isSuccess());
    }

    private static OperationResult unaudit(String entity, DynamicObject... bills) {
        Object[] pks = java.util.Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        return OperationServiceHelper.executeOperate("unaudit", entity, pks, OperateOption.create());
    }

    // A pay bill with a header source and entry sources.
    private static void payBill(String billno, String status, Object source, Object... entrySources) {
        // Entry rows are added only for entrySources, so a call with none leaves the pay bill
        // linked by its header alone.
        DynamicObject pay = obj("cas_paybill", "billno", billno, "billstatus", status, "sourcebillid", source);
        for (Object src : entrySources) {
            pay.getDynamicObjectCollection("entry").addNew().set("e_sourcebillid", src);
        }
        save(pay);
    }
}
