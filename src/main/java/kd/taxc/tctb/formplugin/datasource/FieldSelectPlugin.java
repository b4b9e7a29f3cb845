/*
 * Runs a field picker dialog. The opener passes entitynumber, an optional subentitynumber and
 * fieldtype as custom params. afterCreateNewData fills entryentity with one row per matching
 * field: its name goes in fieldvalue and its display text in fieldtext. fits() decides which
 * properties match, and text() prefixes entry fields with their entry's name. Pressing OK returns
 * the first selected row and the requested type to the parent, then closes.
 */
package kd.taxc.tctb.formplugin.datasource;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.common.util.StringUtil;

/**
 * 字段选择：列出主实体（及子实体）中所需类型的字段，返回所选字段的类型、名称和标识
 */
public class FieldSelectPlugin extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";
    private static final String BTNOK = "btnok";
    private static final String FIELDTYPE = "fieldtype";
    private static final String FIELDTEXT = "fieldtext";
    private static final String FIELDVALUE = "fieldvalue";
    /** 主键及编码、名称字段 */
    private static final String PKDESC = "pkdesc";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String entityNumber = this.getView().getFormShowParameter().getCustomParam("entitynumber");
        String subEntityNumber = this.getView().getFormShowParameter().getCustomParam("subentitynumber");
        String fieldType = this.getView().getFormShowParameter().getCustomParam(FIELDTYPE);
        // Without an entity there is nothing to list, so the grid stays empty.
        if (StringUtil.isBlank(entityNumber)) {
            return;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<EntityType> entities = new ArrayList<>();
        entities.add(mainType);
        if (StringUtil.isNotBlank(subEntityNumber)) {
            // The sub entity is first looked for among the main entity's own entities. Only if it
            // is not found there is it loaded as an entity of its own by number.
            EntityType sub = mainType.getAllEntities().get(subEntityNumber);
            entities.add(sub != null ? sub : EntityMetadataCache.getDataEntityType(subEntityNumber));
        }
        // For the primary-key type, the primary key is listed first, shown as ID, ahead of the
        // text fields.
        if (PKDESC.equals(fieldType)) {
            addRow(mainType.getPrimaryKey().getName(), "ID");
        }
        for (EntityType entity : entities) {
            for (IDataEntityProperty property : entity.getProperties()) {
                // Only properties with an alias are offered.
                if (StringUtil.isNotBlank(property.getAlias()) && fits(fieldType, property)) {
                    addRow(property.getName(), text(property));
                }
            }
        }
    }

    /** 字段是否为所需类型：组织、日期、年份或月份、主键及编码名称 */
    private static boolean fits(String fieldType, IDataEntityProperty property) {
        if ("orgdesc".equals(fieldType)) {
            // Only base data references to bos_org count as org fields; other base data does not
            // match.
            return property instanceof BasedataProp && "bos_org".equals(((BasedataProp) property).getBaseEntityId());
        }
        if ("datedesc".equals(fieldType)) {
            return property instanceof DateProp;
        }
        if ("yeardesc".equals(fieldType) || "monthdesc".equals(fieldType)) {
            // Year and month accept integer, text and combo fields.
            return property instanceof IntegerProp || property instanceof VarcharProp || property instanceof ComboProp;
        }
        if (PKDESC.equals(fieldType)) {
            return property instanceof VarcharProp;
        }
        // An unknown or null fieldtype lets every field through.
        return true;
    }

    /** 分录字段显示为“分录名称.字段名称” */
    private static String text(IDataEntityProperty property) {
        String name = property.getDisplayName().getLocaleValue();
        // A property whose parent has its own parent sits in an entry. For example, field Account
        // of entry Banks is shown as "Banks.Account".
        if (property.getParent().getParent() != null) {
            return property.getParent().getDisplayName().getLocaleValue() + "." + name;
        }
        return name;
    }

    private void addRow(String value, String text) {
        int row = this.getModel().createNewEntryRow(ENTRY);
        this.getModel().setValue(FIELDVALUE, value, row);
        this.getModel().setValue(FIELDTEXT, text, row);
    }

    @Override
    public void click(EventObject evt) {
        if (!BTNOK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // When several rows are selected, only the first is returned.
        int[] rows = ((EntryGrid) this.getControl(ENTRY)).getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择字段。", "FieldSelectPlugin_0", "taxc-tctb-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> result = new HashMap<>();
        // fieldtype is passed back from the open parameters so the parent knows which kind of
        // field was picked.
        result.put(FIELDTYPE, this.getView().getFormShowParameter().getCustomParam(FIELDTYPE));
        result.put(FIELDTEXT, this.getModel().getValue(FIELDTEXT, rows[0]));
        result.put(FIELDVALUE, this.getModel().getValue(FIELDVALUE, rows[0]));
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
