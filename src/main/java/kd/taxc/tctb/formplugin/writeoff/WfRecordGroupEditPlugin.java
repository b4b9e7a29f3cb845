/*
 * Drives the edit form for a write-off record grouping, where the choices are made in order: a
 * scene, then one or more schemes, then a bill type and a group field. Changing the scene clears
 * everything below it, and changing the scheme clears the bill type and group field, so a lower
 * choice never outlives the choice that filtered it. The scheme and bill type pickers are narrowed
 * from the current upper choice before they open. The group field dropdown is rebuilt from the
 * entry fields of the target objects behind the chosen schemes' write-off types, and copies are
 * marked as not preset.
 */
package kd.taxc.tctb.formplugin.writeoff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WfRecordGroupEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // One instance listens on both the scheme and the bill type pickers, and beforeF7Select
        // tells them apart by the property name.
        MulBasedataEdit mEdit = getView().getControl("wfscheme");
        mEdit.addBeforeF7SelectListener(this);
        BasedataEdit  billType     = this.getControl("billtype");
        billType.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // setCombItems is the only code here that fills the group field options, so each bound
        // record needs this call to get its dropdown built from its scene and schemes.
        setCombItems();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied record starts with ispreset false, so the copy is not flagged as preset even
        // when its source was.
        getModel().setValue("ispreset",Boolean.FALSE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only scene and scheme changes cascade; every other field falls through to the default.
        switch (proName){
            case "wfscene":
                wfSceneChanged();
                break;
            case "wfscheme":
                wfSchemeChanged();
                break;
            default:
                break;
        }

    }

    private void wfSceneChanged() {
        // 切换场景时清空方案、单据类型和分组字段
        this.getModel().setValue("wfscheme",null);
        this.getModel().setValue("billtype",null);
        this.getModel().setValue("groupfield",null);
        // With the scheme now cleared, setCombItems returns after emptying the dropdown.
        this.setCombItems();

    }

    private void wfSchemeChanged() {
        // 切换方案时清空单据类型和分组字段
        this.getModel().setValue("billtype",null);
        this.getModel().setValue("groupfield",null);
        // If schemes remain selected, the dropdown is rebuilt from them; otherwise it is left
        // empty.
        this.setCombItems();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        switch (fieldKey){
            case "wfscheme":
               wfSchemeF7Select(showParameter,e);
                break;
            case "billtype":
                wfBillTypeF7Select(showParameter,e);
                break;
            default:
                break;
        }
    }


    /**
     * 核销场景过滤核销方案
     * @param showParameter 参数
     * @param e 事件
     */
    private void wfSchemeF7Select(ListShowParameter showParameter, BeforeF7SelectEvent e) {
        DynamicObject wfScene = (DynamicObject) this.getModel().getValue("wfscene") ;
        // Without a scene there is nothing to filter by, so the picker is cancelled with a tip
        // instead of opening.
        if(wfScene == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核销场景。","WfRecordGroupEditPlugin_0",
                    "taxc-tctb-formplugin",new Object[0]));
            e.setCancel(true);
            return;
        }
        QFilter qFilter = new QFilter("id", "=", wfScene.getPkValue());
        // Only the scene's entry scheme references are loaded, looked up by the scene's primary
        // key.
        DynamicObject wfSceneEntity = BusinessDataServiceHelper.loadSingle("tctb_wf_scene","wfsceneentry.wfscheme",qFilter.toArray());
        DynamicObjectCollection wfSchemes = wfSceneEntity.getDynamicObjectCollection("wfsceneentry");
        List<Object> ids = new ArrayList<>(16);
        // Each scene entry adds its scheme's primary key; a scene listing schemes A and B yields
        // ids [A, B], and the picker then shows just those two.
        for (DynamicObject wfScheme : wfSchemes) {
            ids.add(wfScheme.getDynamicObject("wfscheme").getPkValue());
        }
        QFilter wfBillQFilter = new QFilter("id", "in", ids);
        showParameter.getListFilterParameter().setFilter(wfBillQFilter);

    }

    /**
     * 核销方案过滤核销单据类型
     * @param showParameter 参数
     * @param e 事件
     */
    private void wfBillTypeF7Select(ListShowParameter showParameter, BeforeF7SelectEvent e) {
        DynamicObjectCollection wfSchemes = (DynamicObjectCollection) this.getModel().getValue("wfscheme");
        // For the multi-select value, null and empty both mean that no scheme is chosen yet, so
        // the picker is cancelled.
        if( wfSchemes == null ||wfSchemes.isEmpty() ){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核销方案。","WfRecordGroupEditPlugin_1",
                    "taxc-tctb-formplugin",new Object[0]));
            e.setCancel(true);
            return;
        }
        // Each multi-select row holds the scheme reference under fbasedataid; duplicates are
        // dropped and the ids sorted, so selecting schemes 5, 3 and 5 gives [3, 5].
        List<Object> wfSchemeIds = wfSchemes.stream().map(m -> m.get("fbasedataid.id")).distinct().sorted().collect(Collectors.toList());
        QFilter schemeFilter = new QFilter("id", "in", wfSchemeIds);
        // Only the schemes' sort entries and their bill type references are loaded.
        DynamicObject[] wfSchemeFromDB = BusinessDataServiceHelper.load("tctb_wf_scheme", "msmod_smsort.sortbilltype", schemeFilter.toArray());
        List<Long> billtypeIds = new ArrayList<>(8);
        // The bill types from every selected scheme's sort entries are pooled, so the same type
        // may appear more than once.
        for (DynamicObject dynamicObject : wfSchemeFromDB) {
            DynamicObjectCollection msmod_smsort = dynamicObject.getDynamicObjectCollection("msmod_smsort");
            List<Long> sortbilltype = msmod_smsort.stream().map(m -> m.getLong("sortbilltype.id")).collect(Collectors.toList());
            billtypeIds.addAll(sortbilltype);

        }
        QFilter wfBillQFilter = new QFilter("id", "in", billtypeIds);
        // Besides belonging to a chosen scheme, a bill type must have enable equal to "1" to be
        // offered.
        wfBillQFilter.and("enable","=", "1");

        showParameter.getListFilterParameter().setFilter(wfBillQFilter);

    }

    /**
     * Rebuilds the group field dropdown by following the chain from scene, to schemes, to
     * write-off types, to target object metadata.
     */
    protected void setCombItems(){
         ComboEdit groupField = this.getView().getControl("groupfield");
           // The options are emptied first so that each early return below leaves an empty
           // dropdown rather than options from an earlier selection.
           groupField.setComboItems(new ArrayList<>(1));
        DynamicObject wfScene = (DynamicObject) this.getModel().getValue("wfscene");
        if (wfScene == null) {
            return;
        }
        DynamicObjectCollection wfSchemes = (DynamicObjectCollection) this.getModel().getValue("wfscheme");
        if( wfSchemes == null ||wfSchemes.isEmpty() ){
              return;
        }
        List<Object> wfSchemeIds = wfSchemes.stream().map(m -> m.get("fbasedataid.id")).distinct().sorted().collect(Collectors.toList());
        QFilter schemeFilter = new QFilter("id", "in", wfSchemeIds);
        // Each scheme carries one write-off type reference, read here as writeofftype.id.
        DynamicObject[] wfSchemeFromDB = BusinessDataServiceHelper.load("tctb_wf_scheme", "writeofftype", schemeFilter.toArray());
        List<Long> writeOffTypeIds = new ArrayList<>(8);
        for (DynamicObject dynamicObject : wfSchemeFromDB) {
            Long writeOffTypeId = dynamicObject.getLong("writeofftype.id");
            writeOffTypeIds.add(writeOffTypeId);
        }
        QFilter writeOffTypeFilter = new QFilter("id", "in", writeOffTypeIds);
        // Each write-off type names a target object, and that object's number is the entity key
        // used for the metadata lookup.
        DynamicObject[] writeOffTypeDB = BusinessDataServiceHelper.load("tctb_wf_type", "targetobj" ,writeOffTypeFilter.toArray());

        // The options of all the schemes' target objects are gathered, each field once.
        List<ComboItem>  opItems = new ArrayList<>(32);
        for (DynamicObject dynamicObject : writeOffTypeDB) {
            String number = dynamicObject.getString("targetobj.number");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            // Only fields of the entity named entry are offered; header fields of the target
            // object are not listed.
            EntityType entry = allEntities.get("entry");
            Map<String, IDataEntityProperty> propertyMap = entry.getFields();
            Collection<IDataEntityProperty> properties = propertyMap.values();
            for (IDataEntityProperty property : properties) {
                // The value joins the owning entity name and the field name; for example, a field
                // amount in entry gives entry.amount, and the list plugin later splits this form
                // on the dot.
                String name = property.getParent().getName()+'.'+property.getName();
                // A linear check runs for each field and keeps the first caption for a key that
                // several target objects share.
                if (opItems.stream().noneMatch(item -> name.equals(item.getValue()))) {
                    opItems.add(new ComboItem(property.getDisplayName(), name));
                }

            }
            // The options are set after each write-off type, so the dropdown ends up holding the
            // options pooled from all of them.
            groupField.setComboItems(opItems);

        }

    }
}
