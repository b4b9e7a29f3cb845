// Replacement for the sibling module kd.taxc.common: opens the field-tree dialog and the platform's
// formula and condition editors over an entity's fields.
package kd.taxc.common.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.common.colsAssist.SelectParams;
import kd.taxc.common.strategy.IColsSelectStrategy;

public final class PageShowHelper {
    /** The field-tree dialog, served by ColsTreeSelectPlugin. */
    public static final String COLS_TREE_FORM = "tctb_colstreeselect";
    public static final String FORMULA_FORM = "botp_formula";
    public static final String CONDITION_FORM = "botp_condition";
    public static final String ENTRY_ROW_INDEX = "entryrowindex";

    private PageShowHelper() {
    }

    public static void showColsTreePage(IFormView view, String entityNumber, IColsSelectStrategy strategy,
            CloseCallBack callBack, String caption) {
        showColsTreePage(view, entityNumber, strategy, callBack, caption, false);
    }

    /** Opens the field-tree dialog on the entity's fields that the strategy offers. */
    public static void showColsTreePage(IFormView view, String entityNumber, IColsSelectStrategy strategy,
            CloseCallBack callBack, String caption, boolean multi) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        TreeNode root = EntityParseHelper.buildBillTreeNodes(new BillTreeBuildParameter(type));
        keep(root, type, strategy);
        FormShowParameter p = modal(COLS_TREE_FORM, callBack);
        p.setCaption(caption);
        p.setCustomParam(SelectParams.JSON_TREE, SerializationUtils.toJsonString(root));
        p.setCustomParam(SelectParams.MULTI, multi);
        view.showForm(p);
    }

    /** Opens the formula editor; it returns the CRCondition JSON. */
    public static void showFormulaPage(IFormView view, String entityNumber, String formulaJson, CloseCallBack callBack) {
        view.showForm(editor(FORMULA_FORM, entityNumber, formulaJson, callBack));
    }

    /** Opens the condition editor for a value by conditions; it returns the CRValByConditions JSON. */
    public static void showFilterConditionForm(IFormView view, String entityNumber, String conditionJson,
            CloseCallBack callBack, IPageCache pageCache) {
        view.showForm(editor(CONDITION_FORM, entityNumber, conditionJson, callBack));
    }

    /** Opens the condition editor for an entry row's filter; the row is kept in the page cache for the callback. */
    public static void showEntryFieldFilterForm(AbstractFormPlugin plugin, String entityNumber, int rowIndex,
            String conditionJson, String actionId) {
        plugin.getPageCache().put(ENTRY_ROW_INDEX, String.valueOf(rowIndex));
        plugin.getView().showForm(editor(CONDITION_FORM, entityNumber, conditionJson, new CloseCallBack(plugin, actionId)));
    }

    private static FormShowParameter editor(String formId, String entityNumber, String json, CloseCallBack callBack) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        FormShowParameter p = modal(formId, callBack);
        p.setCustomParam("formula", json);
        p.setCustomParam("entitynumber", type.getName());
        p.setCustomParam("treenodes", SerializationUtils.toJsonString(
                EntityParseHelper.buildBillTreeNodes(new BillTreeBuildParameter(type))));
        return p;
    }

    private static FormShowParameter modal(String formId, CloseCallBack callBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(callBack);
        return p;
    }

    /** Drops the fields the strategy does not offer and the entries left empty; whether the node stays. */
    private static boolean keep(TreeNode node, MainEntityType type, IColsSelectStrategy strategy) {
        if (node.getChildren() != null) {
            node.getChildren().removeIf(child -> !keep(child, type, strategy));
            return !node.getChildren().isEmpty();
        }
        String id = node.getId();
        int dot = id.lastIndexOf('.');
        EntityType owner = dot < 0 ? type : type.getAllEntities().get(id.substring(0, dot));
        IDataEntityProperty field = owner.getProperty(id.substring(dot + 1));
        return !(field instanceof EntryProp) && strategy.isSelect(field);
    }
}
