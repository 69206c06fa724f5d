// Stand-in for the host platform's API: the property tree of an entity.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.DataStore;

/**
 * Root (the entity) -> "billhead" and, with child entities, one node per entry -> fields
 * (entry fields as "entry.field" with the key prefix). With reference props, a reference field
 * holds the fields of its entity ("field.sub", its "id" with BD PK). Fields are kept when they
 * match one of the class types (all when none is given); the primary key with includePKField,
 * under the head captioned with a four-character source prefix. A head or entry node with no
 * matching field has an empty child list.
 */
public class FormTreeBuilder {

    private static final String HEAD_PREFIX = "单据头.";

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().getLocaleValue());
        TreeNode head = new TreeNode(root.getId(), "billhead", type.getDisplayName().getLocaleValue());
        head.setChildren(new ArrayList<>());
        root.addChild(head);
        addFields(head, type, "", option, true);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && option.includeChildEntity) {
                TreeNode entry = new TreeNode(root.getId(), p.getName(), caption(p));
                entry.setChildren(new ArrayList<>());
                root.addChild(entry);
                addFields(entry, ((EntryProp) p).getItemType(), option.includeEntryEntityAsKeyPrefix ? p.getName() + "." : "", option, true);
            }
        }
        return root;
    }

    private static void addFields(TreeNode parent, MainEntityType type, String prefix, PropTreeBuildOption option, boolean withRefs) {
        for (IDataEntityProperty p : type.getProperties()) {
            boolean pk = "id".equals(p.getName());
            if (p instanceof EntryProp || pk && !(withRefs ? option.includePKField : option.includeBDPropPK)) {
                continue;
            }
            String text = pk && "billhead".equals(parent.getId()) ? HEAD_PREFIX + caption(p) : caption(p);
            TreeNode node = new TreeNode(parent.getId(), prefix + p.getName(), text);
            if (withRefs && option.includeBDRefProp && DataStore.isReference(p)) {
                addFields(node, EntityMetadataCache.getDataEntityType(((FieldProp) p).getBaseEntityId()), prefix + p.getName() + ".", option, false);
            }
            if (node.getChildren() != null || pk || matches(p, option)) {
                parent.addChild(node);
            }
        }
    }

    private static boolean matches(IDataEntityProperty p, PropTreeBuildOption option) {
        return option.matchedClassTypes.isEmpty() || option.matchedClassTypes.stream().anyMatch(c -> c.isInstance(p));
    }

    private static String caption(IDataEntityProperty p) {
        return p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue();
    }
}
