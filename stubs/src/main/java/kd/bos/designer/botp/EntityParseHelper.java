// Stand-in for the platform's field-tree builder: the entity as root, its header fields, then each
// entry (and sub-entry) as a node holding its fields. Ids are the field keys, "<entry>.<field>" in entries.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public final class EntityParseHelper {
    private EntityParseHelper() {
    }

    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        EntityType type = parameter.getEntityType();
        TreeNode root = new TreeNode("", type.getName(), text(type.getDisplayName(), type.getName()));
        addFields(root, type, "");
        return root;
    }

    private static void addFields(TreeNode node, EntityType type, String prefix) {
        for (IDataEntityProperty p : type.getFields().values()) {
            node.addChild(new TreeNode(node.getId(), prefix + p.getName(), text(p.getDisplayName(), p.getName())));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType entry = (EntityType) ((EntryProp) p).getItemType();
                TreeNode entryNode = new TreeNode(node.getId(), entry.getName(), text(entry.getDisplayName(), entry.getName()));
                addFields(entryNode, entry, entry.getName() + ".");
                node.addChild(entryNode);
            }
        }
    }

    private static String text(kd.bos.dataentity.entity.LocaleString name, String fallback) {
        return name == null || name.getLocaleValue() == null ? fallback : name.getLocaleValue();
    }
}
