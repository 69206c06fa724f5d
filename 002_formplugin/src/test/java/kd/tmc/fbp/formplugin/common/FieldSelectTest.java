/*
 * Drives three form pieces through an in-memory view: the match plan dialog, the field picker tree
 * and the entity property helper. Forms open from a FormShowParameter with custom params. The
 * tmc_matchplan dialog reports its result through a close callback into an anonymous opener
 * plugin, which stores it in a field. The picker's result is read from the view's return data
 * instead.
 */
package kd.tmc.fbp.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.common.bean.EntityPropInfo;
import kd.tmc.fbp.common.enums.EntityPropTypeEnum;
import kd.tmc.fbp.formplugin.common.selectprop.SelectEntityPropHelper;
import kd.tmc.fbp.formplugin.common.selectprop.SelectEntityPropParam;

/** Match plan dialog, field picker, entity property helper. */
class FieldSelectTest {
    /**
     * Set by the opener's close callback; tests reset it when they need to tell "no data" from
     * "never called".
     */
    private Object returned;
    private final AbstractFormPlugin opener = new AbstractFormPlugin() {
        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            returned = e.getReturnData();
        }
    };

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    private FormView matchPlan(String plan) {
        // Targets cas_paybill against bei_transdetail, so the combos offer the fields of those two
        // entities.
        FormShowParameter p = param("tmc_matchplan", "targetEntity", "cas_paybill", "targetName", "付款单",
                "originalEntity", "bei_transdetail", "originalName", "交易明细", "matchplanInfo", plan);
        p.setCloseCallBack(new CloseCallBack(opener, "plan"));
        return FormView.open(p);
    }

    private static FormShowParameter param(String formId, Object... kv) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < kv.length; i += 2) {
            p.setCustomParam((String) kv[i], kv[i + 1]);
        }
        return p;
    }

    @Test
    void matchPlanRestoresChecksAndReturns() {
        // One stored row restores bizdate, diff, 3 days, bizdate.
        FormView v = matchPlan("[{\"targetfields\":\"bizdate\",\"relation\":\"diff\",\"num\":\"3\",\"originalfields\":\"bizdate\"}]");
        IDataModel m = v.getModel();
        // oppunit is offered as an original field, while payeeshow is left out of the target
        // fields.
        assertTrue(((ComboEdit) v.getControl("originalfields")).getComboItems().stream().anyMatch(i -> "oppunit".equals(i.getValue())));
        assertTrue(((ComboEdit) v.getControl("targetfields")).getComboItems().stream().noneMatch(i -> "payeeshow".equals(i.getValue())));
        assertEquals("3", m.getValue("num", 0));
        int row = m.createNewEntryRow("entryentity");
        // A fresh row has no target field, so the relation is cleared back to empty.
        m.setValue("relation", "equals", row);
        assertEquals("", m.getValue("relation", row));
        m.setValue("targetfields", "payeename", row);
        // diff is refused for payeename, while bizdate keeps it.
        m.setValue("relation", "diff", row);
        assertEquals("", m.getValue("relation", row));
        v.getControl("btnok").click();
        // OK is refused while row 2 is incomplete; the tip is the third notification.
        assertEquals("tip: 第2行有未录入字段,请录入。", v.getNotifications().get(2));
        m.setValue("relation", "like", row);
        m.setValue("originalfields", "oppunit", row);
        v.getControl("btnok").click();
        Map<?, ?> data = (Map<?, ?>) returned;
        // Rows are rendered with field captions and joined with and; row 1's diff of 3 reads as
        // "less than 3 days apart".
        assertEquals("'付款日期' 相差小于3天 '交易日期' and '收款人' 模糊匹配 '对方户名'", data.get("displayInfo"));
        assertTrue(data.get("matchplanInfo").toString().contains("\"relation\":\"like\""));
    }

    @Test
    void matchPlanRules() {
        FormView v = matchPlan(null);
        IDataModel m = v.getModel();
        int row = m.createNewEntryRow("entryentity");
        m.setValue("targetfields", "actpayamt", row);
        m.setValue("relation", "like", row);
        // like is refused for actpayamt.
        assertEquals("", m.getValue("relation", row));
        m.setValue("targetfields", "bizdate", row);
        m.setValue("relation", "diff", row);
        m.setValue("num", "2", row);
        m.setValue("relation", "equals", row);
        // Switching away from diff clears the day count.
        assertEquals("", m.getValue("num", row));
        m.setValue("relation", "diff", row);
        m.setValue("num", "2", row);
        m.setValue("targetfields", "payeename", row);
        // Changing the target field clears both relation and count.
        assertEquals("", m.getValue("relation", row) + "" + m.getValue("num", row));
        m.deleteEntryData("entryentity");
        v.getControl("btnok").click();
        // OK with no rows returns a map whose matchplanInfo is null.
        assertNull(((Map<?, ?>) returned).get("matchplanInfo"));
        // Pre-set so the null below proves the cancel callback ran and returned no data.
        returned = "none";
        FormView c = matchPlan(null);
        c.getControl("btncancel").click();
        assertTrue(c.isClosed());
        assertNull(returned);
    }

    private static FormView picker(String multi, String nodeType, String nodeIds) {
        // Node ids become "key,captions" with a dotted caption path, for example amount under the
        // head becomes "amount,表头.金额".
        TreeNode root = new TreeNode("", "lc", "信用证");
        TreeNode head = new TreeNode("lc", "billhead", "表头");
        head.addChild(new TreeNode("billhead", "amount", "金额"));
        root.addChild(head);
        root.addChild(new TreeNode("lc", "org", "组织"));
        return FormView.open(param("tmc_selectfield", "treenodes", SerializationUtils.toJsonString(root),
                "ismulti", multi, "selectNodeType", nodeType, "nodeids", nodeIds));
    }

    @Test
    void pickerSingleSelect() {
        FormView v = picker(null, "leafNode", null);
        TreeView t = v.getControl("tv_fields");
        assertEquals("billhead,表头", t.getNodes().get(0).getChildren().get(0).getId());
        t.clickNode("billhead,表头");
        v.getControl("btnok").click();
        // With leafNode set, OK on a non-leaf is refused with an error.
        assertEquals(List.of("error: 只能选叶子节点数据。"), v.getNotifications());
        t.doubleClickNode("billhead,表头");
        // Double-clicking a non-leaf is refused too, adding one notification.
        assertEquals(2, v.getNotifications().size());
        t.clickNode("amount,表头.金额");
        v.getControl("btnok").click();
        assertEquals("amount,表头.金额", v.getReturnData());
        v = picker("0", "noLeafNode", null);
        t = v.getControl("tv_fields");
        t.clickNode("amount,表头.金额");
        v.getControl("btnok").click();
        // noLeafNode reverses the rule: a leaf is refused.
        assertEquals(List.of("error: 只能选非叶子节点数据。"), v.getNotifications());
        t.clickNode("0");
        v.getControl("btnok").click();
        // The top node "0" is a non-leaf, but choosing it returns an empty string.
        assertEquals("", v.getReturnData());
        v = picker(null, "leafNode", null);
        ((TreeView) v.getControl("tv_fields")).doubleClickNode("org,组织");
        // Double-clicking a leaf both chooses it and closes the picker.
        assertTrue(v.isClosed());
        assertEquals("org,组织", v.getReturnData());
        TreeView lone = FormView.open(param("tmc_selectfield")).getControl("tv_fields");
        // Without treenodes the picker still shows a single top node with id "0".
        assertEquals("0", lone.getNodes().get(0).getId());
    }

    @Test
    void pickerMultiSelectKeepsPreselection() {
        // The nodeids preselection stays checked, and newly checked nodes are appended with a
        // comma.
        FormView v = picker("TRUE", null, "amount,表头.金额");
        TreeView t = v.getControl("tv_fields");
        t.clickNode("org,组织");
        t.checkNode("org,组织", true);
        v.getControl("btnok").click();
        assertEquals("amount,表头.金额,org,组织", v.getReturnData());
        v = picker("TRUE", "leafNode", null);
        t = v.getControl("tv_fields");
        t.checkNode("amount,表头.金额", true);
        t.checkNode("billhead,表头", true);
        v.getControl("btnok").click();
        // In multi mode one checked non-leaf refuses the whole choice.
        assertEquals(List.of("error: 只能选叶子节点数据。"), v.getNotifications());
    }

    @Test
    void selectPropsOpensPickerAndParsesChoice() {
        FormView setting = FormView.open(param("ex_propsetting"));
        // The opener's view is set so that the picker opens as a child of the setting view.
        opener.setView(setting);
        SelectEntityPropHelper.initEnumPropItems(setting, "lc_lettercredit", "amountprop", EntityPropTypeEnum.AMOUNT);
        // Only properties of the AMOUNT type fill the combo.
        assertTrue(((ComboEdit) setting.getControl("amountprop")).getComboItems().stream().allMatch(i -> i.getValue().contains("amount")));
        SelectEntityPropHelper.showSelectProps(SelectEntityPropParam.build("lc_lettercredit", setting, opener, "props")
                .setIncludeEntity(true).setPropTypes(new EntityPropTypeEnum[]{EntityPropTypeEnum.AMOUNT}));
        FormView picker = setting.getChildViews().get(0);
        assertEquals("tmc_selectfield", picker.getFormId());
        ((TreeView) picker.getControl("tv_fields")).doubleClickNode("entry_gcontract.gamount,担保信息(entry_gcontract).担保金额(gamount)");
        // The value keeps the key part of the node id and drops the captions after the comma.
        assertEquals("entry_gcontract.gamount", SelectEntityPropHelper.getSelectPropValues((String) returned));
    }

    @Test
    void entityPropsAndTreeRanges() {
        String orgs = SelectEntityPropHelper.getEntityProps("lc_lettercredit", false, EntityPropTypeEnum.ORG, EntityPropTypeEnum.STRING).toString();
        // Org props are keyed entity.field with their caption; billno does not appear.
        assertTrue(orgs.contains("lc_lettercredit.org(申请人)") && !orgs.contains("billno"));
        List<EntityPropInfo> all = SelectEntityPropHelper.getEntityProps("lc_lettercredit", true);
        // With the entity included, entry fields and the id field are listed.
        assertTrue(all.toString().contains("entry_gcontract.gcomment(备注)") && all.toString().contains("id(id)"));
        FormView setting = FormView.open(param("ex_propsetting"));
        SelectEntityPropHelper.showSelectProps(SelectEntityPropParam.build("lc_lettercredit", setting, opener, "props")
                .setIncludeEntity(true).setPropTypes(new EntityPropTypeEnum[]{EntityPropTypeEnum.AMOUNT, EntityPropTypeEnum.STRING})
                .setDefProps(Map.of(Boolean.FALSE, List.of("billno"))).setDefEntryProps(List.of()));
        // billno is excluded and entry props are empty, so only the header node remains at the
        // first level.
        List<TreeNode> firstLevel = ((TreeView) setting.getChildViews().get(0).getControl("tv_fields")).getNodes().get(0).getChildren();
        assertEquals(1, firstLevel.size());
        TreeNode head = firstLevel.get(0);
        String ids = head.getChildren().stream().map(TreeNode::getId).collect(Collectors.joining(" "));
        assertTrue(ids.contains("amount,信用证.开证金额(amount)") && !ids.contains("billno"));
    }

    private List<TreeNode> pickerTree(boolean withKey, boolean withRefs) {
        FormView setting = FormView.open(param("ex_propsetting"));
        SelectEntityPropHelper.showSelectProps(SelectEntityPropParam.build("fbd_suretybill", setting, opener, "props").setIncludeEntity(true)
                .setIncludePKField(withKey).setIncludeRefProp(withRefs).setPropTypes(new EntityPropTypeEnum[]{EntityPropTypeEnum.DATE}));
        return ((TreeView) setting.getChildViews().get(0).getControl("tv_fields")).getNodes().get(0).getChildren();
    }

    @Test
    void selectPropsWithEntriesWithoutMatchingFields() {
        for (boolean withRefs : new boolean[]{false, true}) {
            List<TreeNode> firstLevel = pickerTree(false, withRefs);
            // The first node is the header, where the date field intdate appears, with or without
            // ref props.
            assertTrue(firstLevel.get(0).getChildren().stream().anyMatch(n -> n.getId().startsWith("intdate,")));
            // The second node is an entry with no date fields; it stays but has no children.
            assertTrue(firstLevel.get(1).getChildren().isEmpty());
        }
    }

    @Test
    void selectPropsWithPrimaryKeyShowsKeyCaption() {
        // With the primary key included, id is the header's first child, shown under its own
        // caption.
        assertEquals("id,保证金.id", pickerTree(true, false).get(0).getChildren().get(0).getId());
    }
}
