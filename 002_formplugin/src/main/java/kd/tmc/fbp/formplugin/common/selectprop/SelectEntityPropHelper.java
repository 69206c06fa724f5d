/*
 * Lists entity properties from form metadata and lets users pick them. getEntityProps walks an
 * entity's fields, optionally filtered by property class, into EntityPropInfo records that
 * initEnumPropItems turns into combo items. showSelectProps instead builds a property tree, prunes
 * and relabels it in updateNodeInfo, and opens the tmc_selectfield dialog modally with the tree
 * serialized as JSON. The selection comes back through the close callback and is parsed by
 * getSelectPropInfos or getSelectPropValues. The two paths map the same EntityPropTypeEnum values
 * to different sets of property classes.
 */
package kd.tmc.fbp.formplugin.common.selectprop;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.tmc.fbp.common.bean.EntityPropInfo;
import kd.tmc.fbp.common.enums.EntityPropTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SelectEntityPropHelper {

    /**
     * Adds one entry per field whose property class matches a requested type. A field matching
     * several requested types, or a type given twice, yields repeated entries.
     */
    public static List<EntityPropInfo> getEntityProps(String entityNumber, boolean includeEntity, EntityPropTypeEnum... propTypes) {
        List<EntityPropInfo> props = new ArrayList<>(8);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // includeEntity chooses getAllFields over getFields, and the primary-key put below writes
        // into whichever map was chosen.
        Map<String, IDataEntityProperty> fieldMap = includeEntity ? entityType.getAllFields() : entityType.getFields();
        // 处理主键，普通属性中不包含了
        ISimpleProperty primaryKey = entityType.getPrimaryKey();
        // The key is put under its own name, so an entry with the same name is replaced, not
        // duplicated.
        fieldMap.put(primaryKey.getName(), primaryKey);
        for (Map.Entry<String, IDataEntityProperty> entry : fieldMap.entrySet()) {
            String propCode = entry.getKey();
            IDataEntityProperty property = entry.getValue();
            LocaleString displayName = property.getDisplayName();

            // The parent code is the owning entity's name, or null for a property without a
            // parent.
            String parentCode = property.getParent() != null ? property.getParent().getName() : null;
            // When a property has no display name, its field code serves as the label.
            String localeValue = displayName != null ? displayName.getLocaleValue() : propCode;

            // With no types requested, every field, primary key included, is listed without any
            // class check.
            if (EmptyUtil.isEmpty(propTypes)) {
                props.add(EntityPropInfo.build(parentCode, propCode, localeValue));
                continue;
            }
            // Each requested type is tested separately; types without a case here, such as STRING
            // and DECIMAL, add nothing.
            for (EntityPropTypeEnum propType : propTypes) {
                switch (propType) {
                    case LONG:
                        if (property instanceof LongProp) {
                            props.add(EntityPropInfo.build(parentCode, propCode, localeValue));
                        }
                        break;
                    case ENUM:
                        if (property instanceof ComboProp) {
                            props.add(EntityPropInfo.build(parentCode, propCode, localeValue));
                        }
                        break;
                    case AMOUNT:
                        if (property instanceof AmountProp) {
                            props.add(EntityPropInfo.build(parentCode, propCode, localeValue));
                        }
                        break;
                    case DATE:
                        if (property instanceof DateProp) {
                            props.add(EntityPropInfo.build(parentCode, propCode, localeValue));
                        }
                        break;
                    case DATETIME:
                        if (property instanceof DateTimeProp) {
                            props.add(EntityPropInfo.build(parentCode, propCode, localeValue));
                        }
                        break;
                    case ORG:
                        if (property instanceof OrgProp) {
                            props.add(EntityPropInfo.build(parentCode, propCode, localeValue));
                        }
                        break;
                    case CURRENCY:
                        if (property instanceof CurrencyProp) {
                            props.add(EntityPropInfo.build(parentCode, propCode, localeValue));
                        }
                        break;
                    case BASEDATA:
                        if (property instanceof BasedataProp) {
                            props.add(EntityPropInfo.build(parentCode, propCode, localeValue));
                        }
                        break;
                    case BILL:
                        if (property instanceof RefBillProp) {
                            props.add(EntityPropInfo.build(parentCode, propCode, localeValue));
                        }
                        break;
                    case BOOL:
                        if (property instanceof BooleanProp) {
                            props.add(EntityPropInfo.build(parentCode, propCode, localeValue));
                        }
                        break;
                }
            }
        }
        return props;
    }

    /**
     * 弹出附加属性字段动态选择界面
     *
     * @param param 弹出页面参数
     */
    public static void showSelectProps(SelectEntityPropParam param) {
        String entityNumber = param.getEntityNumber();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tmc_selectfield");
        MainEntityType sourceMainType = EntityMetadataCache.getDataEntityType(entityNumber);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(entityNumber);
        option.setIncludeChildEntity(param.isIncludeEntity());
        option.setOnlyPhysicsField(true);
        option.setIncludeEntryEntityAsKeyPrefix(param.isIncludeEntryEntityAsKeyPrefix());
        option.setIncludeBDPropPK(true);
        option.setIncludeBDRefProp(param.isIncludeRefProp());
        option.setIncludePKField(param.isIncludePKField());
        EntityPropTypeEnum[] propTypes = param.getPropTypes();
        // Matched classes are wider here than in getEntityProps. LONG also accepts BigIntProp and
        // BasedataProp, ORG and CURRENCY accept plain LongProp, and DATE accepts DateTimeProp.
        // With null types, no matched class is added.
        if (propTypes != null) {
            for (EntityPropTypeEnum propType : propTypes) {
                switch (propType) {
                    case LONG:
                        option.addMatchedClassTypes(LongProp.class);
                        option.addMatchedClassTypes(BigIntProp.class);
                        option.addMatchedClassTypes(BasedataProp.class);
                        break;
                    case ENUM:
                        option.addMatchedClassTypes(TextProp.class);
                        option.addMatchedClassTypes(ComboProp.class);
                        break;
                    case AMOUNT:
                        option.addMatchedClassTypes(AmountProp.class);
                        break;
                    case DATE:
                        option.addMatchedClassTypes(DateProp.class);
                        option.addMatchedClassTypes(DateTimeProp.class);
                        break;
                    case DATETIME:
                        option.addMatchedClassTypes(DateTimeProp.class);
                        break;
                    case ORG:
                        option.addMatchedClassTypes(OrgProp.class);
                        option.addMatchedClassTypes(LongProp.class);
                        break;
                    case CURRENCY:
                        option.addMatchedClassTypes(CurrencyProp.class);
                        option.addMatchedClassTypes(LongProp.class);
                        option.addMatchedClassTypes(BigIntProp.class);
                        break;
                    case BASEDATA:
                        option.addMatchedClassTypes(BasedataProp.class);
                        break;
                    case BILL:
                        option.addMatchedClassTypes(BasedataProp.class);
                        option.addMatchedClassTypes(LongProp.class);
                        option.addMatchedClassTypes(BigIntProp.class);
                        option.addMatchedClassTypes(RefBillProp.class);
                        break;
                    case BOOL:
                        option.addMatchedClassTypes(BooleanProp.class);
                        break;
                    case STRING:
                        option.addMatchedClassTypes(TextProp.class);
                        break;
                    case DECIMAL:
                        option.addMatchedClassTypes(DecimalProp.class);
                        break;
                }
            }
        }
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceMainType, option);
        // Pruning and relabelling happen on the tree before serialization, so the dialog receives
        // only the edited tree.
        updateNodeInfo(treeNode, param);

        String toJson = SerializationUtils.toJsonString(treeNode);
        showParameter.getCustomParams().put("treenodes", toJson);
        // Custom parameters are passed as strings here, so the multi-select flag is sent as text.
        showParameter.getCustomParams().put("ismulti", String.valueOf(param.isMultiSelect()));
        showParameter.getCustomParams().put("selectNodeType", param.getSelectNodeType());
        // The selection returns through this callback to the given plugin under the given action
        // id.
        showParameter.setCloseCallBack(new CloseCallBack(param.getPlugin(), param.getCallBackActionId()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        param.getView().showForm(showParameter);
    }

    /**
     * Edits the tree in place, in one of two modes. With reference properties included, it only
     * appends codes to labels. Otherwise it first prunes entries and fields against the param's
     * lists and then relabels. The code takes first-level nodes as entities, with billhead as the
     * header, and their children as fields.
     */
    private static void updateNodeInfo(TreeNode treeNode, SelectEntityPropParam param) {
        String BILLHEAD = "billhead";
        if (param.isIncludeRefProp()) {
            for (TreeNode child : treeNode.getChildren()) {
                String parentId = child.getId();
                if (!BILLHEAD.equals(parentId)) {
                    // Entry nodes get their id appended, so text Lines with id entry becomes
                    // Lines(entry); the header node keeps its text.
                    child.setText(String.format("%s(%s)", child.getText(), child.getId()));
                }
                List<TreeNode> children = child.getChildren();
                for (TreeNode node : children) {
                    String nodeId = node.getId();
                    // Field ids may carry an entry prefix before the first dot, and only the part
                    // after it is shown, so entry.amount labelled Amount becomes Amount(amount).
                    int dotIndex = nodeId.indexOf(".");
                    if (dotIndex >= 0) {
                        nodeId = nodeId.substring(dotIndex + 1);
                    }
                    if (nodeId.equals("id")) {// ID只显示当前字段，不需要展示来源
                        continue;
                    }
                    node.setText(String.format("%s(%s)", node.getText(), nodeId));
                    List<TreeNode> grandchildren = node.getChildren();
                    if (EmptyUtil.isNoEmpty(grandchildren)) {
                        for (TreeNode grandchild : grandchildren) {
                            // A grandchild's own text is replaced by its parent's already suffixed
                            // text plus its id, so under Amount(amount) a child with id currency
                            // reads Amount(amount)(currency).
                            grandchild.setText(String.format("%s(%s)", node.getText(), grandchild.getId()));
                        }
                    }
                }
            }
        } else {
            // 界面传过来的属性集合信息
            Map<Boolean, List<String>> defProps = param.getDefProps();
            List<String> defEntryProps = param.getDefEntryProps();
            boolean includeHead = param.isIncludeHead();
            List<TreeNode> firstNodeList = treeNode.getChildren();
            // Iterators are used so nodes can be removed while the lists are walked, without a
            // ConcurrentModificationException.
            Iterator<TreeNode> firstIt = firstNodeList.iterator();
            while (firstIt.hasNext()) {
                TreeNode firstNode = firstIt.next();
                String firstNodeId = firstNode.getId();
                // 分录属性过滤
                if (defEntryProps != null && !BILLHEAD.equals(firstNodeId) && !defEntryProps.contains(firstNodeId)) {
                    firstIt.remove();
                    continue;
                }
                // 是否包含单据头属性
                if (!includeHead && BILLHEAD.equals(firstNodeId)) {
                    firstIt.remove();
                    continue;
                }
                if (!BILLHEAD.equals(firstNodeId)) {
                    firstNode.setText(String.format("%s(%s)", firstNode.getText(), firstNode.getId()));
                }
                List<TreeNode> children = firstNode.getChildren();
                Iterator<TreeNode> it = children.iterator();
                while (it.hasNext()) {
                    TreeNode node = it.next();
                    String nodeId = node.getId();
                    String subText = node.getText();
                    // 处理属性范围
                    if (dealDefPropRange(defProps, it, nodeId)) {
                        continue;
                    }
                    int dotIndex = nodeId.indexOf(".");
                    // 去掉ID名称的分录
                    if (dotIndex >= 0) {
                        nodeId = nodeId.substring(dotIndex + 1);
                    }
                    if (!"id".equals(nodeId)) {// ID只显示当前字段，不需要展示来源
                        node.setText(String.format("%s(%s)", subText, nodeId));
                        continue;
                    }
                    // An id node under the header instead loses the first four characters of its
                    // label and gets no suffix; id nodes under entries keep their label.
                    if (BILLHEAD.equals(firstNodeId)) {
                        node.setText(subText.substring(4));
                    }
                }
            }
        }
    }

    /**
     * Applies the field lists keyed FALSE (excluded ids) and TRUE (allowed ids), removing the
     * current node through the iterator when it fails either list. Exclusion is checked first. A
     * missing TRUE list allows every id, while a present but empty one removes every node. Returns
     * true when the node was removed, so the caller skips it.
     */
    private static boolean dealDefPropRange(Map<Boolean, List<String>> defProps, Iterator<TreeNode> nodeIterator, String nodeId) {
        if (EmptyUtil.isEmpty(defProps)) {
            return false;
        }
        List<String> forbidFields = defProps.get(Boolean.FALSE);
        if (EmptyUtil.isNoEmpty(forbidFields) && forbidFields.contains(nodeId)) {
            nodeIterator.remove();
            return true;
        }
        List<String> rightFields = defProps.get(Boolean.TRUE);
        if (rightFields != null && !rightFields.contains(nodeId)) {
            nodeIterator.remove();
            return true;
        }
        return false;
    }

    /**
     * 将返回值转换为要存储的值
     *
     * @param returnData 返回值
     * @return 存储值
     */
    public static String getSelectPropValues(String returnData) {
        // Joins the codes of the parsed infos with commas, in the order they were parsed.
        return getSelectPropInfos(returnData).stream().map(EntityPropInfo::getCode).collect(Collectors.joining(","));
    }

    /**
     * 将返回值转换为集合对象
     *
     * @param returnData 返回值
     * @return 实体属性信息集合
     */
    public static List<EntityPropInfo> getSelectPropInfos(String returnData) {
        List<EntityPropInfo> propInfos = new ArrayList<>(8);
        // The returned text is read as consecutive pairs of comma-separated tokens, each pair
        // building one EntityPropInfo: a,b,c,d gives two infos, from (a,b) and (c,d). An even
        // token count is required.
        String[] fields = returnData.split(",");
        for (int i = 0; i < fields.length; i += 2) {
            propInfos.add(EntityPropInfo.build(fields[i], fields[i + 1]));
        }
        return propInfos;
    }

    public static void initEnumPropItems(IFormView formView, String entityNumber, String propName, EntityPropTypeEnum... propTypes) {
        // Passes includeEntity false, so only getFields is read, not getAllFields.
        List<EntityPropInfo> combos = getEntityProps(entityNumber, false, propTypes);
        initEnumPropItems(formView, propName, combos);
    }

    public static void initEnumPropItems(IFormView formView, String propName, List<EntityPropInfo> combos) {
        List<ComboItem> items = new ArrayList<>();
        // Converts each info in order, then sets the result as the items of the control under
        // propName, which must be a ComboEdit.
        combos.forEach(o -> items.add(o.convertComboItem()));
        ((ComboEdit) formView.getControl(propName)).setComboItems(items);
    }

}
