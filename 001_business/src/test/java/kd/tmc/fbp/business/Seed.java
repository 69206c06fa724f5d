package kd.tmc.fbp.business;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data: objects of the other apps' entities, saved into the stand-in's store. */
public class Seed {

    public static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    // Saves the bill with guarantee rows given as (contract, amount, ratio[, exchange rate]) groups of rowSize.
    public static DynamicObject withGuarantees(DynamicObject bill, int rowSize, Object... rows) {
        for (int i = 0; i < rows.length; i += rowSize) {
            DynamicObject row = bill.getDynamicObjectCollection("entry_gcontract").addNew();
            row.set("gcontract", rows[i]);
            row.set("gamount", new BigDecimal((String) rows[i + 1]));
            row.set("gratio", new BigDecimal((String) rows[i + 2]));
            row.set("gexchrate", rowSize > 3 ? new BigDecimal((String) rows[i + 3]) : BigDecimal.ONE);
            row.set("gstatus", "A");
        }
        return save(bill);
    }
}
