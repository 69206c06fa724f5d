/*
 * Walks the entry_gcontract rows of a form model and copies the credit-guarantee flag of each
 * contract's guarantee variety into that row.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 担保明细分录（entry_gcontract）
 */
public class GuaranteeEntryHelper {

    /**
     * 按担保合同的担保品种设置每行的“信用担保”
     */
    public static void setCreditGuarantee(IDataModel model) {
        int rowCount = model.getEntryRowCount("entry_gcontract");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject gContract = (DynamicObject) model.getValue("gcontract", i);
            DynamicObject variety = gContract == null ? null : gContract.getDynamicObject("guaranteevarieties");
            if (variety != null) {
                // Rows without a contract, or whose contract has no variety, are left unchanged;
                // the variety record is reloaded by primary key to read creditguarantee.
                DynamicObject guaranteeVar = TmcDataServiceHelper.loadSingleFromCache(variety.getPkValue(), "gm_guaranteevarieties", "id,creditguarantee");
                model.setValue("gcreditguarantee", guaranteeVar.getBoolean("creditguarantee"), i);
            }
        }
    }
}
