/*
 * Drives three field-selection forms through FormView as a user would and prints what they show,
 * notify and return: the tmc_matchplan dialog, the tmc_selectfield tree picker, and the dialogs
 * opened by SelectEntityPropHelper. Picker runs build a fixed tree, serialize it to JSON, and pass
 * it with the multi, node type and preselected id custom parameters. Close callbacks go to the
 * anonymous opener plug-in, which prints each one and, for the props action, writes the parsed
 * choice into the host form's props field.
 */
package kd.tmc.fbp.example;

import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.common.enums.EntityPropTypeEnum;
import kd.tmc.fbp.formplugin.common.selectprop.SelectEntityPropHelper;
import kd.tmc.fbp.formplugin.common.selectprop.SelectEntityPropParam;

/**
 * F1..F3: the match plan dialog, the field picker tmc_selectfield and the entity property helper.
 */
public class FieldSelectJobs {

    /** F1: the match plan dialog between pay bills and bank transactions, with a saved plan of two rows. */
    public static void f1() {
        DataStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tmc_matchplan");
        // The target is the pay bill and the original is the bank transaction detail; the names
        // are the captions the dialog shows for them.
        p.setCustomParam("targetEntity", "cas_paybill");
        p.setCustomParam("targetName", "付款单");
        p.setCustomParam("originalEntity", "bei_transdetail");
        p.setCustomParam("originalName", "交易明细");
        // A saved plan of two rows is restored into entryentity on open: an equals match, and a
        // diff with num 3 that matches nulls.
        p.setCustomParam("matchplanInfo", "[{\"targetfields\":\"payeename\",\"relation\":\"equals\",\"originalfields\":\"oppunit\",\"isnullmatch\":false},"
                + "{\"targetfields\":\"bizdate\",\"relation\":\"diff\",\"num\":\"3\",\"originalfields\":\"bizdate\",\"isnullmatch\":true}]");
        // Returns to the opener under action matchplan when the dialog closes.
        p.setCloseCallBack(new CloseCallBack(opener(), "matchplan"));
        FormView v = FormView.open(p);
        ComboEdit target = v.getControl("targetfields");
        System.out.println(target.getCaption() + " offers: " + target.getComboItems().stream()
                .map(i -> i.getValue() + "(" + i.getCaption() + ")").collect(Collectors.joining(", ")));
        // Filter fields of cas_paybill that the combo does not offer are printed as the ones left
        // out.
        System.out.println("left out (no column): " + new EntityTypeUtil().getFilterFields(EntityMetadataCache.getDataEntityType("cas_paybill"))
                .stream().map(FilterField::getFullFieldName).filter(f -> target.getComboItems().stream().noneMatch(i -> f.equals(i.getValue())))
                .collect(Collectors.joining(", ")));
        IDataModel m = v.getModel();
        System.out.println("restored: " + m.getEntryEntity("entryentity"));
        // Relation is set around each target field change, and the printed row shows what this
        // sequence leaves.
        int row = m.createNewEntryRow("entryentity");
        m.setValue("relation", "equals", row);
        m.setValue("targetfields", "payeename", row);
        m.setValue("relation", "diff", row);
        m.setValue("targetfields", "bizdate", row);
        m.setValue("relation", "diff", row);
        System.out.println("row 3: " + m.getEntryRowEntity("entryentity", row));
        // The first OK comes while row 3 lacks num and an original field, and the second after
        // both are filled. The printed notifications and closed state cover both clicks.
        v.getControl("btnok").click();
        m.setValue("num", "5", row);
        m.setValue("originalfields", "bizdate", row);
        v.getControl("btnok").click();
        System.out.println("notifications: " + v.getNotifications() + ", closed: " + v.isClosed());
    }

    /** F2: single select by click then OK, an inner node refused on OK and on double-click, and by double-click. */
    public static void f2() {
        DataStore.clear();
        // Single select limited to leaf nodes, with no preselected ids.
        FormView v = picker(null, "leafNode", null);
        System.out.println("tree: " + show(((TreeView) v.getControl("tv_fields")).getNodes().get(0)));
        TreeView tree = v.getControl("tv_fields");
        // The inner billhead node is clicked and confirmed, then double-clicked; only the later
        // click on amount followed by OK picks a leaf.
        tree.clickNode("billhead,信用证");
        v.getControl("btnok").click();
        tree.doubleClickNode("billhead,信用证");
        tree.clickNode("amount,信用证.开证金额");
        v.getControl("btnok").click();
        System.out.println("after OK: " + v.getNotifications() + ", returned: " + v.getReturnData() + ", closed: " + v.isClosed());
        // With no node type, a double-click on an entry field returns that node directly.
        v = picker(null, null, null);
        ((TreeView) v.getControl("tv_fields")).doubleClickNode("entry_gcontract.gamount,担保信息.担保金额");
        System.out.println("double-click returned: " + v.getReturnData() + ", closed: " + v.isClosed());
        // Opened with null treenodes to show what the tree holds when no JSON is passed.
        System.out.println("without tree JSON: " + show(((TreeView) FormView.open(param(null, null, null, null))
                .getControl("tv_fields")).getNodes().get(0)));
    }

    /** F2-multi: multi select with a preselected id, one more node checked. */
    public static void f2multi() {
        DataStore.clear();
        // Multi select with amount preselected through nodeids; one entry field is then checked as
        // well.
        FormView v = picker("true", null, "amount,信用证.开证金额");
        TreeView tree = v.getControl("tv_fields");
        System.out.println("checked on open: " + tree.getTreeState().getCheckedNodeIds());
        tree.checkNode("entry_gcontract.gamount,担保信息.担保金额", true);
        v.getControl("btnok").click();
        System.out.println("returned: " + v.getReturnData());
        // With leaves only, a leaf and the entry node are both checked before OK.
        v = picker("true", "leafNode", null);
        tree = v.getControl("tv_fields");
        tree.checkNode("amount,信用证.开证金额", true);
        tree.checkNode("entry_gcontract,担保信息", true);
        v.getControl("btnok").click();
        System.out.println("leaves only, a leaf and an entry checked: " + v.getNotifications() + ", closed: " + v.isClosed());
    }

    /** F3: an entity's properties by type, a combo filled with them, the picker opened and its choice read back. */
    public static void f3() {
        DataStore.clear();
        // true is passed only for lc_lettercredit; cas_paybill is asked with false, for DATE only.
        System.out.println("AMOUNT, ORG of lc_lettercredit: " + SelectEntityPropHelper.getEntityProps("lc_lettercredit", true,
                EntityPropTypeEnum.AMOUNT, EntityPropTypeEnum.ORG));
        System.out.println("DATE of cas_paybill: " + SelectEntityPropHelper.getEntityProps("cas_paybill", false, EntityPropTypeEnum.DATE));
        // A host form with its own view. setView binds the opener to it, so the props callback
        // writes into this form's model.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("ex_propsetting");
        FormView setting = FormView.open(p);
        AbstractFormPlugin plugin = opener();
        plugin.setView(setting);
        // Fills amountprop's combo with lc_lettercredit's AMOUNT properties.
        SelectEntityPropHelper.initEnumPropItems(setting, "lc_lettercredit", "amountprop", EntityPropTypeEnum.AMOUNT);
        System.out.println("combo amountprop: " + ((ComboEdit) setting.getControl("amountprop")).getComboItems().stream()
                .map(i -> i.getValue() + "(" + i.getCaption() + ")").collect(Collectors.joining(", ")));
        // Opens the picker as a child of the host with entity nodes included, multi select, leaves
        // only, and AMOUNT and STRING types.
        SelectEntityPropHelper.showSelectProps(SelectEntityPropParam.build("lc_lettercredit", setting, plugin, "props")
                .setIncludeEntity(true).setMultiSelect(true).setSelectNodeType("leafNode")
                .setPropTypes(new EntityPropTypeEnum[]{EntityPropTypeEnum.AMOUNT, EntityPropTypeEnum.STRING}));
        // The first child view is this picker, since the host has opened none before.
        FormView picker = setting.getChildViews().get(0);
        TreeView tree = picker.getControl("tv_fields");
        System.out.println("opened " + picker.getFormId() + " with " + picker.getFormShowParameter().getCustomParams().keySet()
                + ": " + show(tree.getNodes().get(0)));
        // Node ids built by the helper carry keys in parentheses, unlike the hand-built tree.
        tree.checkNode("amount,信用证.开证金额(amount)", true);
        tree.checkNode("entry_gcontract.gcomment,担保信息(entry_gcontract).备注(gcomment)", true);
        // OK closes the picker with action props, so closedCallBack fills props before it is
        // printed.
        picker.getControl("btnok").click();
        System.out.println("props field: " + setting.getModel().getValue("props"));
        // Each pass opens another picker on fbd_suretybill, and the newest is the last child view.
        // The second pass adds the primary key field.
        for (boolean withKey : new boolean[]{false, true}) {
            SelectEntityPropHelper.showSelectProps(SelectEntityPropParam.build("fbd_suretybill", setting, plugin, "props")
                    .setIncludeEntity(true).setIncludePKField(withKey).setPropTypes(new EntityPropTypeEnum[]{EntityPropTypeEnum.DATE}));
            System.out.println("DATE of fbd_suretybill" + (withKey ? " with its key: " : ": ") + show(((TreeView) setting.getChildViews()
                    .get(setting.getChildViews().size() - 1).getControl("tv_fields")).getNodes().get(0)));
        }
    }

    // An opener plug-in: prints what the dialog returns; the property picker's choice is stored in "props".
    private static AbstractFormPlugin opener() {
        // getModel works only after setView has run, as in f3; f1's callbacks carry action
        // matchplan and never reach it.
        return new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                System.out.println("opener got " + e.getActionId() + ": " + e.getReturnData());
                if ("props".equals(e.getActionId())) {
                    getModel().setValue("props", SelectEntityPropHelper.getSelectPropValues((String) e.getReturnData()));
                }
            }
        };
    }

    private static FormView picker(String multi, String nodeType, String nodeIds) {
        // The root lc_lettercredit holds billhead (amount, org) and entry_gcontract (gamount);
        // each TreeNode takes parent id, id and text.
        TreeNode root = new TreeNode("", "lc_lettercredit", "信用证");
        TreeNode head = new TreeNode("lc_lettercredit", "billhead", "信用证");
        head.addChild(new TreeNode("billhead", "amount", "开证金额"));
        head.addChild(new TreeNode("billhead", "org", "申请人"));
        TreeNode entry = new TreeNode("lc_lettercredit", "entry_gcontract", "担保信息");
        entry.addChild(new TreeNode("entry_gcontract", "entry_gcontract.gamount", "担保金额"));
        root.addChild(head);
        root.addChild(entry);
        return FormView.open(param(SerializationUtils.toJsonString(root), multi, nodeType, nodeIds));
    }

    private static FormShowParameter param(String json, String multi, String nodeType, String nodeIds) {
        // Null arguments are set as custom params just as they are.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tmc_selectfield");
        p.setCustomParam("treenodes", json);
        p.setCustomParam("ismulti", multi);
        p.setCustomParam("selectNodeType", nodeType);
        p.setCustomParam("nodeids", nodeIds);
        return p;
    }

    private static String show(TreeNode n) {
        // A node with null children prints its id. Any other node prints its id, then its children
        // in brackets joined by |, recursively: a [b | c [d]]. An empty child list prints a [].
        return n.getChildren() == null ? n.getId() : n.getId() + n.getChildren().stream().map(FieldSelectJobs::show)
                .collect(Collectors.joining(" | ", " [", "]"));
    }
}
