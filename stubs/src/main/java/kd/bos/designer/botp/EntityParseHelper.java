// Stand-in for the application platform: builds the field tree of a bill (header fields, entries with their fields).
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {
    /** Root = the bill; node ids are field paths ("entry.e_amount"), texts the display names. */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter param) {
        MainEntityType type = param.getEntityType();
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue());
        addFields(root, type, "", param.isIncludePKField());
        return root;
    }

    private static void addFields(TreeNode node, DynamicObjectType type, String prefix, boolean pk) {
        for (IDataEntityProperty p : type.getProperties()) {
            String id = prefix + p.getName();
            if (("id".equals(p.getName()) && !pk) || "seq".equals(p.getName()) && !prefix.isEmpty()) {
                continue;
            }
            TreeNode child = new TreeNode(node.getId(), id, p.getDisplayName().getLocaleValue());
            if (p instanceof EntryProp) {
                addFields(child, ((EntryProp) p)._collectionItemPropertyType, id + ".", pk);
            }
            node.addChild(child);
        }
    }
}
