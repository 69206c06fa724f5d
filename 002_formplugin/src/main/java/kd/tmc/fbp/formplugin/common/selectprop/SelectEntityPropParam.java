/*
 * Holds the options for a property-selection request on an entity: the entity number, the view and
 * plugin that own the request, a callback action id, and flags and default selections that shape
 * what may be picked. Callers start with build, which fills the four core fields, then chain the
 * remaining setters, each of which returns this. No setter checks or copies its argument. Arrays,
 * lists and maps are stored and returned by reference, so later changes by the caller stay visible
 * through the getters.
 */
package kd.tmc.fbp.formplugin.common.selectprop;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.tmc.fbp.common.enums.EntityPropTypeEnum;

/**
 * Unless set, entity name, multi-select, reference properties and primary-key fields are off. The
 * entry-entity key prefix and head properties are on, and the node type is "all". Prop types,
 * default props and default entry props stay null, so readers must allow for them being absent.
 */
public class SelectEntityPropParam {

    // 实体标识
    private String entityNumber;
    // view
    private IFormView view;
    // plugin
    private IFormPlugin plugin;
    // 回调标识
    private String callBackActionId;

    // 是否包含实体名称
    private boolean includeEntity = false;
    // 是否为多选
    private boolean multiSelect = false;
    // 是否需要包含引用属性
    private boolean includeRefProp = false;
    // 包含引用中的主键ID
    private boolean includePKField = false;
    // 是否给分录属性增加KEY前缀
    private boolean includeEntryEntityAsKeyPrefix = true;
    // 属性值类型过滤
    private EntityPropTypeEnum[] propTypes;

    // 默认已选属性
    private Map<Boolean, List<String>> defProps;
    // 默认已选分录属性
    private List<String> defEntryProps;

    // 是否包含主表属性
    private boolean includeHead = true;

    // 可选节点类型，默认all-全部
    private String selectNodeType = "all";

    /**
     * Fills entity number, view, plugin and callback id in one chain; every other option keeps its
     * field default until its own setter is called.
     */
    public static SelectEntityPropParam build(String entityNumber, IFormView view, IFormPlugin plugin, String callBackActionId){
        return new SelectEntityPropParam().setEntityNumber(entityNumber)
                .setView(view)
                .setPlugin(plugin)
                .setCallBackActionId(callBackActionId);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public SelectEntityPropParam setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public IFormView getView() {
        return view;
    }

    public SelectEntityPropParam setView(IFormView view) {
        this.view = view;
        return this;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public SelectEntityPropParam setPlugin(IFormPlugin plugin) {
        this.plugin = plugin;
        return this;
    }

    public String getCallBackActionId() {
        return callBackActionId;
    }

    public SelectEntityPropParam setCallBackActionId(String callBackActionId) {
        this.callBackActionId = callBackActionId;
        return this;
    }

    public boolean isIncludeEntity() {
        return includeEntity;
    }

    public SelectEntityPropParam setIncludeEntity(boolean includeEntity) {
        this.includeEntity = includeEntity;
        return this;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public SelectEntityPropParam setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        return this;
    }

    public boolean isIncludeRefProp() {
        return includeRefProp;
    }

    public SelectEntityPropParam setIncludeRefProp(boolean includeRefProp) {
        this.includeRefProp = includeRefProp;
        return this;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public SelectEntityPropParam setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
        return this;
    }

    public EntityPropTypeEnum[] getPropTypes() {
        return propTypes;
    }

    /**
     * Keeps the caller's array itself, so editing that array afterwards changes what getPropTypes
     * returns; null is accepted and is also the starting value.
     */
    public SelectEntityPropParam setPropTypes(EntityPropTypeEnum[] propTypes) {
        this.propTypes = propTypes;
        return this;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    /**
     * Starts as true, like includeHead and unlike the other include flags, so false must be passed
     * explicitly to turn the prefix off.
     */
    public SelectEntityPropParam setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
        return this;
    }

    public Map<Boolean, List<String>> getDefProps() {
        return defProps;
    }

    /**
     * The map is keyed by Boolean and stored as passed with no copy; it stays null until this is
     * called.
     */
    public SelectEntityPropParam setDefProps(Map<Boolean, List<String>> defProps) {
        this.defProps = defProps;
        return this;
    }

    public List<String> getDefEntryProps() {
        return defEntryProps;
    }

    /**
     * Stored as passed; the list is null until set, so readers get null rather than an empty list.
     */
    public SelectEntityPropParam setDefEntryProps(List<String> defEntryProps) {
        this.defEntryProps = defEntryProps;
        return this;
    }

    public boolean isIncludeHead() {
        return includeHead;
    }

    public SelectEntityPropParam setIncludeHead(boolean includeHead) {
        this.includeHead = includeHead;
        return this;
    }

    public String getSelectNodeType() {
        return selectNodeType;
    }

    /**
     * Any string, including null, replaces the default "all"; no check limits it to known node
     * types.
     */
    public SelectEntityPropParam setSelectNodeType(String selectNodeType) {
        this.selectNodeType = selectNodeType;
        return this;
    }
}
