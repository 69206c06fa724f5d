/*
 * Gives list plugins the primary keys chosen in the billlistap list control and the identifiers of
 * the bill it shows. Each accessor reads the control or view again on every call, so results
 * follow the current selection.
 */
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 业务单据列表插件基类：列表控件 billlistap 的选中行与单据标识
 */
public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {

    /**
     * 唯一选中行的主键；未选中或选中多行时取当前行
     */
    public Long getSelectedId() {
        Object[] pks = getBillList().getSelectedRows().getPrimaryKeyValues();
        // With no rows or several rows selected, this falls back to the focused row's key, so
        // callers always get one id.
        return pks.length == 1 ? (Long) pks[0] : (Long) getBillList().getFocusRowPkId();
    }

    /**
     * 所有选中行的主键
     */
    public List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        // Keys are cast to Long in the order the control reports them; the list is empty when
        // nothing is selected.
        for (Object pk : getBillList().getSelectedRows().getPrimaryKeyValues()) {
            ids.add((Long) pk);
        }
        return ids;
    }

    public String getBillFormId() {
        return getBillList().getBillFormId();
    }

    /**
     * 列表单据的实体标识
     */
    public String getDataEntityName() {
        return getView().getModel().getDataEntityType().getName();
    }

    private BillList getBillList() {
        // Every list using this base must have a control keyed billlistap.
        return this.getControl("billlistap");
    }
}
