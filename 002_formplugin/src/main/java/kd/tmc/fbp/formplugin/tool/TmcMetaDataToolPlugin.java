/*
 * Powers a metadata inspection form with two operations. "check" lists forms of the chosen
 * template's model type, split into those whose inherit path contains the template id and those
 * whose path does not, and groups them by business app. "getfields" prints every field key of each
 * selected entity. Both operations cancel with a tip when their input is empty, and each writes a
 * text result into its own field.
 */
package kd.tmc.fbp.formplugin.tool;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/***
 *检查元数据的模版继承情况，获取元数据字段
 *
 ***/
public class TmcMetaDataToolPlugin extends AbstractFormPlugin {

	private static final String TEMPLATEID = "templateid";
	private static final String APPID = "appid";
	private static final String CHECK_RESULT = "checkresult";
	private static final String ISSHOW_EXTEND = "isshowextend";
	private static final String ISSHOW_NOEXTEND = "isshownoextend";
	/**
	 * The field key is spelled "getresulit", and the form must use that exact spelling.
	 */
	private static final String GET_RESULT = "getresulit";
	private static final String METADATA = "metadata";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		if ("check".equals(operateKey)) {
			//检查模版继承
			DynamicObject template = (DynamicObject) this.getModel().getValue(TEMPLATEID);
			if (EmptyUtil.isEmpty(template)) {
				this.getView().showTipNotification(ResManager.loadKDString("需要检查继承的模版不能为空。",
						"TmcMetaDataToolPlugin_0", "tmc-fbp-formplugin"));
				args.setCancel(true);
				return;
			}
			// The result is cleared before it is set, so the field gets a change even when the new
			// text equals the old.
			this.getModel().setValue(CHECK_RESULT,null);
			this.getModel().setValue(CHECK_RESULT, checkMetaDataExtend(template));
		} else if ("getfields".equals(operateKey)) {
			//获取字段
			DynamicObjectCollection metaDatas = (DynamicObjectCollection) this.getModel().getValue(METADATA);
			if (EmptyUtil.isEmpty(metaDatas)) {
				this.getView().showTipNotification(ResManager.loadKDString("需要获取字段的元数据不能为空。",
						"TmcMetaDataToolPlugin_1", "tmc-fbp-formplugin"));
				args.setCancel(true);
				return;
			}
			this.getModel().setValue(GET_RESULT,null);
			this.getModel().setValue(GET_RESULT, this.getMetaDataFields(metaDatas));
		}
	}

	private String getMetaDataFields(DynamicObjectCollection metadatas) {
		// "fbasedataid.number" reads the number of each row in the multi-select base data field,
		// which is the entity key passed to getDataEntityType.
		List<String> metaDataKeys = metadatas.stream().map(s -> s.getString("fbasedataid.number")).collect(Collectors.toList());
		StringBuilder sb = new StringBuilder();
		for (String metaDataKey : metaDataKeys) {
			sb.append("--------------------------------").append(metaDataKey).
					append("--------------------------------\n");
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(metaDataKey);
			Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
			// Keys are joined with newlines in the map's own iteration order, under a dashed
			// heading per entity.
			sb.append(String.join("\n", allFields.keySet()));
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * A form counts as extending the template when its inherit path contains the template id as a
	 * substring.
	 */
	private String checkMetaDataExtend(DynamicObject template) {
		String modeltype = template.getString("modeltype");
		String templateId = template.getString("id");
		//检查的应用
		DynamicObjectCollection appidCollection = (DynamicObjectCollection) this.getModel().getValue(APPID);
		Map<String, String> appIdNumberMap;
		if (EmptyUtil.isNoEmpty(appidCollection)){
			// With no apps chosen, the apps of one fixed business cloud are used instead.
			// Collectors.toMap throws IllegalStateException on a duplicate id.
			appIdNumberMap = appidCollection.stream().collect(Collectors.toMap(k -> k.getString("fbasedataid.id"), v -> v.getString("fbasedataid.number")));
		}else{
			appIdNumberMap = QueryServiceHelper.query("bos_devp_bizapplist", "id,number",
					new QFilter[]{
							new QFilter("bizcloud", "=", "/LOQO9724P0L")
					}).stream().collect(Collectors.toMap(k -> k.getString("id"), v -> v.getString("number")));
		}
		DynamicObjectCollection formMetaDatas = QueryServiceHelper.query("bos_formmeta",
				"id,number,name,inheritpath,bizappid",
				new QFilter[]{new QFilter("modeltype", "=", modeltype)
						.and("bizappid", "in", appIdNumberMap.keySet())});
		// Both maps are keyed by form id. A repeated id among the queried forms would make toMap
		// throw.
		Map<String, String> idNumberMap = formMetaDatas.stream().collect(Collectors.toMap(k -> k.getString("id"),
				v -> v.getString("number")));
		Map<String, String> idNameMap = formMetaDatas.stream().collect(Collectors.toMap(k -> k.getString("id"),
				v -> v.getString("name")));

		// Each flag adds its own section. With both flags off, the result is an empty string.
		boolean isShowExtend = (boolean) this.getModel().getValue(ISSHOW_EXTEND);
		boolean isShowNoExtend = (boolean) this.getModel().getValue(ISSHOW_NOEXTEND);

		StringBuilder sb = new StringBuilder();
		if (isShowExtend) {
			Map<String, Set<String>> extendMap = formMetaDatas.stream().filter(s -> s.getString("inheritpath").contains(templateId)).
					collect(Collectors.groupingBy(s -> s.getString("bizappid"), Collectors.mapping(s -> s.getString("id"), Collectors.toSet())));
			sb.append("-----------------------------------------------extend---------------------------------------------\n");
			for (Map.Entry<String, Set<String>> entry : extendMap.entrySet()) {
				// Each group is headed by the app number looked up by app id, which prints "null"
				// if that id is missing from appIdNumberMap.
				sb.append(appIdNumberMap.get(entry.getKey())).append(":\n");
				Set<String> formMetaDataIds = entry.getValue();
				for (String formMetaDataId : formMetaDataIds) {
					// Name and number are appended with no separator between them, one form per
					// line.
					sb.append(idNameMap.get(formMetaDataId)).append(idNumberMap.get(formMetaDataId)).append("\n");
				}
			}
		}
		if (isShowNoExtend) {
			Map<String, Set<String>> noExtendMap = formMetaDatas.stream().filter(s -> !s.getString("inheritpath").contains(templateId)).
					collect(Collectors.groupingBy(s -> s.getString("bizappid"), Collectors.mapping(s -> s.getString("id"), Collectors.toSet())));
			sb.append("-----------------------------------------------noextend-------------------------------------------\n");
			for (Map.Entry<String, Set<String>> entry : noExtendMap.entrySet()) {
				sb.append(appIdNumberMap.get(entry.getKey())).append(":\n");
				Set<String> formMetaDataIds = entry.getValue();
				for (String formMetaDataId : formMetaDataIds) {
					sb.append(idNameMap.get(formMetaDataId)).append(idNumberMap.get(formMetaDataId)).append("\n");
				}
			}
		}
		return sb.toString();
	}

}
