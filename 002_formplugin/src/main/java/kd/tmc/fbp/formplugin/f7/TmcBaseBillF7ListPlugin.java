/*
 * Adjusts the filters of an F7 selection list. Three fixed bill forms are left untouched. For all
 * others, unless the show parameters carry need_status_filter, filters on "enable" or "status" are
 * removed so records in every state can be picked.
 */
package kd.tmc.fbp.formplugin.f7;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * TmcBaseBillF7ListPlugin
 *
 * 描述: 基础资料控件超链接列表
 */
public class TmcBaseBillF7ListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // 锁定表单不做业务过滤
        if (e.getSource() instanceof BillList){
            String billFormId = ((BillList) e.getSource()).getBillFormId();
            if ("md_forexquote_f7".equals(billFormId) || "md_yieldcurve_f7".equals(billFormId)
                    || "tm_reqnote_limit_f7".equals(billFormId)) {
                return;
            }
        }

        // 取出自定义过滤标识
        boolean isNeedStatusFilter = getView().getFormShowParameter().getCustomParams().containsKey("need_status_filter");
        List<QFilter> filters = e.getQFilters();
        if(!filters.isEmpty()){
            // Walks backwards so that removing an element does not shift the indexes still to be
            // visited.
            for(int index = filters.size() - 1; index >= 0; index--){

                // 无需添加启用状态过滤条件
                if((!isNeedStatusFilter && filters.get(index).getProperty().equals("enable")) || (!isNeedStatusFilter && filters.get(index).getProperty().equals("status"))){
                    filters.remove(index);
                }
            }
        }
    }

}
