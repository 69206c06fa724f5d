/*
 * Runs a dialog where the user builds match rules, each pairing a field of the target entity with
 * a field of the original entity through a relation: equals, differs by fewer than a number of
 * days, or fuzzy match. Both field drop-downs are filled from the filterable fields of the
 * entities named in the show parameters, and rules passed in as JSON are loaded back into the
 * entry grid when new data is created. Editing the target field or the relation clears dependent
 * values and rejects a relation that does not suit the field's type. On OK the rows are verified,
 * then returned to the parent as JSON plus a readable summary, and the dialog closes.
 */
package kd.tmc.fbp.formplugin.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.enums.TmcMatchPlanEnum;

public class TmcMatchPlanPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons must be registered here for click to receive their events.
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the field drop-downs first, so they already hold their items when saved rows are
        // written by echoMatchPlanInfo.
        initFieldColumn();
        //回显匹配方案信息
        echoMatchPlanInfo();

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setEnable(false, "num");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control =  (Control)evt.getSource();
        String key = control.getKey();
        if("btnok".equals(key)){
            // On failure verify has already shown its message, and the dialog stays open for
            // correction.
            if(verify()){
                //返回页面的值，关闭弹窗
                returnDataToParent();
            }
        }else if("btncancel".equals(key)){
            getView().close();
        }
    }

    /**
     * Checks every entry row and gathers one-based row numbers into comma lists. A row is
     * incomplete when originalfields, relation or targetfields is null or empty, and a DIFF row
     * also needs num. For example, rows 2 and 4 missing a field and row 3 lacking days give "2,4"
     * and "3"; both messages are then joined. Returns false after showing a tip, true otherwise.
     */
    private boolean verify() {
        String errMessage = null;
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        if(entryEntity != null && entryEntity.size() > 0){
            String blankLine = null;
            String blankLine_num = null;
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                if(entry.get("originalfields") == null ||entry.get("relation") == null ||entry.get("targetfields") == null
                        ||"".equals(entry.get("originalfields")) ||"".equals(entry.get("relation")) ||"".equals(entry.get("targetfields"))){
                    if(blankLine == null){
                        // Converts the zero-based index to the row number the user sees; the
                        // trailing comma is trimmed after the loop.
                        blankLine = (i+1)+",";
                    }else{
                        blankLine = blankLine+(i+1)+",";
                    }
                }
                if(TmcMatchPlanEnum.DIFF.getValue().equals(entry.get("relation")) &&
                        (entry.get("num") == null || "".equals(entry.get("num")))){
                    if(blankLine_num == null){
                        blankLine_num = (i+1)+",";
                    }else{
                        blankLine_num = blankLine_num+(i+1)+",";
                    }
                }
            }
            if(blankLine != null){
                // Drops the last comma, e.g. "2,4," becomes "2,4".
                blankLine  = blankLine.substring(0, blankLine.length()-1);
                errMessage = String.format(ResManager.loadKDString("第%s行有未录入字段,请录入。",
                        "TmcMatchPlanPlugin_0","tmc-fbp-formplugin"), blankLine);
            }
            if(blankLine_num != null){
                blankLine_num  = blankLine_num.substring(0, blankLine_num.length()-1);
                if(errMessage == null){
                    errMessage = String.format(ResManager.loadKDString("第%s行请选择相差小于的天数。",
                            "TmcMatchPlanPlugin_2","tmc-fbp-formplugin"), blankLine_num);

                }else{
                    // When both problems occur, the earlier message is placed before this one with
                    // a semicolon between them.
                    errMessage = String.format(ResManager.loadKDString("%1$s;第%2$s行请选择相差小于的天数。",
                            "TmcMatchPlanPlugin_3","tmc-fbp-formplugin"), errMessage, blankLine_num);
                }
            }
            if(errMessage != null){
                getView().showTipNotification(errMessage);
                return false;
            }else{
                return true;
            }
        }
        // A null or empty grid passes, so OK with no rows returns an empty plan.
        return true;
    }

    /**
     * Builds the result map with two keys: matchplanInfo, a JSON list holding one five-key map per
     * row, and displayInfo, a readable text. Each row adds " and 'target caption' relation
     * 'original caption'" to the text, using the captions of the filterable fields of the
     * targetEntity and originalEntity show parameters.
     */
    private void returnDataToParent() {
        IDataModel model = getModel();
        Map<String,Object> data = new HashMap<>(10);
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        String targetEntity = (String) getView().getFormShowParameter().getCustomParam("targetEntity");
        String originalEntity = (String) getView().getFormShowParameter().getCustomParam("originalEntity");
        if(entryEntity != null && entryEntity.size() > 0){
            List<Map<String ,Object>> list = new ArrayList<>(entryEntity.size());
            //拼接数据展示信息
            StringBuilder showDataSB = new StringBuilder();

            // 获取所有能够用于过滤的字段
            EntityTypeUtil targetEntityTypeUtil = new EntityTypeUtil();
            EntityTypeUtil originalEntityTypeUtil = new EntityTypeUtil();
            for (DynamicObject entry : entryEntity) {
                //存放单条匹配关系
                Map<String ,Object> dataMap = new HashMap<>(5);
                dataMap.put("targetfields",entry.get("targetfields"));
                dataMap.put("relation",entry.get("relation"));
                dataMap.put("originalfields",entry.get("originalfields"));
                dataMap.put("isnullmatch",entry.get("isnullmatch"));
                // The map keys match the entry field names, which lets echoMatchPlanInfo write
                // them straight back into rows.
                dataMap.put("num",entry.get("num"));
                list.add(dataMap);
                //开始拼接展示信息
                String targetFieldStr = entry.getString("targetfields");
                String relationStr = entry.getString("relation");
                String originalFieldStr = entry.getString("originalfields");
                // Metadata and filter fields are looked up again for each row inside the loop.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetEntity);
                List<FilterField> filterFields = targetEntityTypeUtil.getFilterFields(entityType);
                for(FilterField field : filterFields){
                    LocaleString caption = field.getCaption();
                    String fullFieldName = field.getFullFieldName();
                    // Captions are found by comparing full field names with the value stored in
                    // the row.
                    if(fullFieldName.equals(targetFieldStr)){
                        showDataSB.append(" and ").append('\'').append(caption).append('\'');
                    }
                }
                showDataSB.append(" ");
                if(TmcMatchPlanEnum.EQUALS.getValue().equals(relationStr)){
                    showDataSB.append(ResManager.loadKDString("等于",
                            "TmcMatchPlanPlugin_8","tmc-fbp-formplugin"));
                }else if(TmcMatchPlanEnum.DIFF.getValue().equals(relationStr)){
                    // The day count sits between the two texts, e.g. num 3 reads as "相差小于3天". A
                    // relation matching none of the three cases adds no text.
                    showDataSB.append(ResManager.loadKDString("相差小于",
                            "TmcMatchPlanPlugin_9","tmc-fbp-formplugin")).append(entry.getString("num"))
                            .append(ResManager.loadKDString("天",
                            "TmcMatchPlanPlugin_10","tmc-fbp-formplugin"));
                }else if(TmcMatchPlanEnum.LIKE.getValue().equals(relationStr)){
                    showDataSB.append(ResManager.loadKDString("模糊匹配",
                            "TmcMatchPlanPlugin_11","tmc-fbp-formplugin"));
                }
                showDataSB.append(" ");
                MainEntityType originalEntityType = EntityMetadataCache.getDataEntityType(originalEntity);
                List<FilterField> originalFilterFields = originalEntityTypeUtil.getFilterFields(originalEntityType);
                for(FilterField field : originalFilterFields){
                    LocaleString caption = field.getCaption();
                    String fullFieldName = field.getFullFieldName();
                    if(fullFieldName.equals(originalFieldStr)){
                        showDataSB.append('\'').append(caption).append('\'');
                    }
                }

            }
            String jsonString = SerializationUtils.toJsonString(list);
            data.put("matchplanInfo", jsonString);
            // Removes the leading " and " (five characters) added before the first row's target
            // caption, e.g. " and 'A' 等于 'B'" becomes "'A' 等于 'B'".
            data.put("displayInfo", showDataSB.substring(5));
        }else{
            // With no rows the parent gets a null plan and an empty summary.
            data.put("matchplanInfo", null);
            data.put("displayInfo", "");
        }
        // The data is handed back before the dialog closes.
        getView().returnDataToParent(data);
        getView().close();
    }

    /**
     * Reacts to edits of relation and targetfields; only the first change in the set is read. A
     * relation chosen before a target field is rejected. Any relation other than DIFF clears num,
     * and DIFF or LIKE is reset if the chosen target field has the wrong property type. A new
     * target field clears both relation and num.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = getModel();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        // targetName is the label of the target side, used in the warnings.
        String targetName = (String)getView().getFormShowParameter().getCustomParam("targetName");
        String targetEntity = (String)getView().getFormShowParameter().getCustomParam("targetEntity");


        //目标字段项发生变化时，匹配关系清空
        if("relation".equals(name)){

            // A null relation skips this check, so a relation can always be cleared, including by
            // the resets below.
            if(newValue != null && (model.getValue("targetfields") == null || "".equals(model.getValue("targetfields")))){
                getView().showTipNotification(String.format(ResManager.loadKDString("设置匹配关系前请先选择%s匹配字段。",
                        "TmcMatchPlanPlugin_5","tmc-fbp-formplugin"), targetName));
                model.setValue("relation", null);
                return;
            }
            // Days only apply to DIFF, so any other value, null included, clears num.
            if(!TmcMatchPlanEnum.DIFF.getValue().equals(newValue)){
                model.setValue("num", null);
            }

            //校验关系和字段的匹配关系
            if(TmcMatchPlanEnum.DIFF.getValue().equals(newValue)){
                //获取目的字段信息
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetEntity);
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);

                // If no filter field matches the chosen target field, no type check happens and
                // the relation stays.
                for (FilterField filterField : filterFields) {
                    if(filterField.getFullFieldName().equals(model.getValue("targetfields"))){
                        // DIFF needs a date or time field: DateProp, TimeProp, DateTimeProp,
                        // ModifyDateProp or CreateDateProp.
                        IDataEntityProperty fieldProp = filterField.getFieldProp();
                        //目标字段是日期,操作符为相差小于
                        if(!(fieldProp instanceof DateProp) && !(fieldProp instanceof TimeProp) && !(fieldProp instanceof DateTimeProp)
                        && !(fieldProp instanceof ModifyDateProp) && !(fieldProp instanceof CreateDateProp)){
                            LocaleString caption = filterField.getCaption();
                            String format = String.format(ResManager.loadKDString("当前匹配关系'%1$s'与您选择的%2$s匹配字段'%3$s'不匹配,请重新选择。",
                                    "TmcMatchPlanPlugin_6","tmc-fbp-formplugin"),
                                    ResManager.loadKDString("相差小于",
                                            "TmcMatchPlanPlugin_9","tmc-fbp-formplugin"),
                                    targetName,caption);
                            // The relation is reset before the warning names the relation, the
                            // target side and the field caption.
                            model.setValue("relation", null);
                            getView().showTipNotification(format);
                        }
                    }
                }
            }else if (TmcMatchPlanEnum.LIKE.getValue().equals(newValue)){
                //获取目的字段信息

                MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetEntity);
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);

                for (FilterField filterField : filterFields) {
                    if(filterField.getFullFieldName().equals(model.getValue("targetfields"))){
                        // LIKE needs a text field, so any property other than TextProp is
                        // rejected.
                        IDataEntityProperty fieldProp = filterField.getFieldProp();
                        //目标字段是文本,操作符为模糊匹配时
                        if(!(fieldProp instanceof TextProp)){
                            LocaleString caption = filterField.getCaption();
                            String format = String.format(ResManager.loadKDString("当前匹配关系'%1$s'与您选择的%2$s匹配字段'%3$s'不匹配,请重新选择。",
                                    "TmcMatchPlanPlugin_7","tmc-fbp-formplugin"),
                                    ResManager.loadKDString("模糊匹配",
                                            "TmcMatchPlanPlugin_11","tmc-fbp-formplugin"),
                                    targetName,caption);
                            model.setValue("relation", null);
                            getView().showTipNotification(format);
                        }
                    }
                }
            }

        }else if("targetfields".equals(name)){
            // The relation's validity depends on the field type, so a new target field invalidates
            // the relation and its days.
            model.setValue("relation", null);
            model.setValue("num", null);
        }
    }

    /**
     * Sets the captions of the two field drop-downs from the targetName and originalName show
     * parameters, then fills each with the filterable fields of its entity. Each item shows the
     * field caption and stores its full field name. The map pairs each drop-down with its entity
     * name so one loop serves both sides.
     */
    private void initFieldColumn() {
        ComboEdit targetFields = getControl("targetfields");
        ComboEdit originalFields  = getControl("originalfields");
        String targetName = (String) getView().getFormShowParameter().getCustomParam("targetName");
        String originalName = (String) getView().getFormShowParameter().getCustomParam("originalName");
        targetFields.setCaption(new LocaleString(targetName));
        originalFields.setCaption(new LocaleString(originalName));

        Map<ComboEdit, String> initEntityMap = new HashMap<>(2);
        String targetEntity = (String) getView().getFormShowParameter().getCustomParam("targetEntity");
        String originalEntity = (String) getView().getFormShowParameter().getCustomParam("originalEntity");

        initEntityMap.put(targetFields, targetEntity);
        initEntityMap.put(originalFields, originalEntity);
        Iterator<Map.Entry<ComboEdit, String>> iterator = initEntityMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ComboEdit, String> next = iterator.next();
            ComboEdit fieldEdit = next.getKey();
            String entityName = next.getValue();
            List<ComboItem> items = new ArrayList<>();
            MainEntityType targetEntityType = EntityMetadataCache.getDataEntityType(entityName);
            EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
            List<FilterField> filterFields = entityTypeUtil.getFilterFields(targetEntityType);
            for(FilterField field : filterFields){
                // Fields whose property alias is empty are left out of the drop-down.
                if(!field.isFieldPropAliasEmpty()){
                    LocaleString caption = field.getCaption();
                    String fullFieldName = field.getFullFieldName();
                    ComboItem item = new ComboItem(caption, fullFieldName);
                    items.add(item);
                }
            }
            // Replaces the drop-down's items with the list built for its entity.
            fieldEdit.setComboItems(items);
        }

    }

    /**
     * Restores rules from the matchplanInfo show parameter, which uses the JSON format built in
     * returnDataToParent. Each map becomes a new entry row, and each key is written as the field
     * of that name on that row. A null or blank parameter leaves the grid empty.
     */
    private void echoMatchPlanInfo() {
        String matchPlanInfo = (String) getView().getFormShowParameter().getCustomParam("matchplanInfo");
        if(matchPlanInfo == null || "".equals(matchPlanInfo.trim())){
            return;
        }
        List<Map<String, Object>> list =(List<Map<String ,Object>>) SerializationUtils.fromJsonString(matchPlanInfo, List.class);
        IDataModel model = getModel();
        // The saved values are written in init mode, so the change handler's resets do not clear them.
        ((AbstractFormDataModel) model).beginInit();
        for (Map<String, Object> map : list) {
            // The index of the new row targets the writes below, so each map fills its own row.
            int index = model.createNewEntryRow("entryentity");
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, Object> next = iterator.next();
                model.setValue(next.getKey(), next.getValue(), index);
            }
        }
        ((AbstractFormDataModel) model).endInit();

    }
}
