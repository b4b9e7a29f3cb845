/*
 * Edit form plugin for tax calendar rules that ties the tax area group and tax category lookups to
 * the record's group field, and builds a name on save. The country of the group field drives both
 * the default tax area group on a new record and the set of groups the area lookup may offer. The
 * category lookup is then narrowed by the chosen area group and by the group field. Changing the
 * area group clears the category. Before a Save, an empty name is built from the group, area
 * group, category and tax cycle.
 */
package kd.taxc.tctb.formplugin.taxcalendarlist;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxarea.TaxcAreaDataServiceHelper;
import kd.taxc.enums.TaxCycleEnum;

/**
 * @Description: 纳税日历规则编辑plugin
 */
public class TaxCalendarRuleEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String F7_GROUP = "group";
    private static final String F7_TAXAREAGROUP = "taxareagroup";
    private static final String F7_TAXCATEGORY = "taxcategory";
    private static final String ENUM_TAXCYCLE = "taxcycle";
    private static final String MULTILANG_NAME = "name";


    @Override
    public void afterCreateNewData(EventObject e) {
        // The area group is filled only if the group field already holds a value with a country
        // when the record is created, since the area query depends on that country.
        carryDefaultTaxAreaGroup();
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit taxareagroup = this.getView().getControl(F7_TAXAREAGROUP);
        // Both lookups get this plugin as their listener so that beforeF7Select can narrow them or
        // block them.
        taxareagroup.addBeforeF7SelectListener(this);
        BasedataEdit taxcategory = this.getView().getControl(F7_TAXCATEGORY);
        taxcategory.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (evt.getProperty().getName().equals(F7_TAXAREAGROUP)) {
            beforeSelectF7TaxAreaGroup(evt);
        } else if (evt.getProperty().getName().equals(F7_TAXCATEGORY)) {
            beforeSelectF7TaxCategory(evt);
        }
    }

    /**
     * 获取税收辖区组ID
     *
     * @param evt 事件对象
     */
    protected void beforeSelectF7TaxAreaGroup(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        List<Long> areaGroupIds = null;
        TaxResult<List<DynamicObject>> listTaxResult = queryTaxAreaResult();
        if (listTaxResult != null && !CollectionUtils.isEmpty(listTaxResult.getData())) {
            // Each area returned for the country adds its group id, so areas that share a group
            // repeat that id in the list.
            areaGroupIds = listTaxResult.getData().stream().map(o -> o.getLong("group.id")).collect(Collectors.toList());
        }
        if (!CollectionUtils.isEmpty(areaGroupIds)) {
            QFilter idQFilter = new QFilter("id", "in", areaGroupIds);
            //按照映射过滤F7
            listShowParameter.getListFilterParameter().setFilter(idQFilter);
        } else {
            // With no country or no areas, the lookup is filtered to id -1 instead of being left
            // unfiltered.
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "=", -1));
        }
    }

    /**
     * 获取税收辖区
     *
     * @return 税收辖区组信息
     */
    protected TaxResult<List<DynamicObject>> queryTaxAreaResult() {
        // The group field is read straight from the data entity, and its country id is the only
        // input to the area query.
        DynamicObject taxationsysObj = getModel().getDataEntity().getDynamicObject(F7_GROUP);
        if (taxationsysObj != null) {
            Long countryId = taxationsysObj.getLong("countryid.id");
            // A missing country reads as id 0 and is treated like no country: null is returned.
            if (countryId != null && countryId != 0) {
                //获取对应国家的所有税收辖区信息
                return TaxcAreaDataServiceHelper.loadTaxcAreaByCountryId(countryId);
            }
        }
        return null;
    }

    /**
     * 默认带出税收辖区组
     */
    protected void carryDefaultTaxAreaGroup() {
        TaxResult<List<DynamicObject>> listTaxResult = queryTaxAreaResult();
        if (listTaxResult != null && !CollectionUtils.isEmpty(listTaxResult.getData())) {
            // The first area in the returned list decides the default group, so the order the area
            // service returns matters.
            DynamicObject taxareagroup = listTaxResult.getData().get(0).getDynamicObject("group");
            getModel().setValue(F7_TAXAREAGROUP, taxareagroup);
        }
    }


    /**
     * 根据税收辖区、纳税主体过滤税种
     *
     * @param evt 事件对象
     */
    protected void beforeSelectF7TaxCategory(BeforeF7SelectEvent evt) {
        DynamicObject taxareagroup = (DynamicObject) getModel().getValue(F7_TAXAREAGROUP);
        DynamicObject taxationsys = (DynamicObject) getModel().getValue(F7_GROUP);
        // Without an area group the category lookup is cancelled with a tip, because its filter
        // needs that group's id.
        if (taxareagroup == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“税收辖区”。", "TaxCalendarRuleEditPlugin_0", "taxc-tctb-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter taxareaFilter = new QFilter("taxarea.fbasedataid.id", "=", taxareagroup.getLong("id"));
        //获取纳税主体ID
        QFilter taxationsysFilter = new QFilter("taxationsysid.id", "=", taxationsys == null ? -1L : taxationsys.getLong("id"));
        // A category shows only if its taxarea.fbasedataid.id matches the chosen area group and
        // its taxationsysid.id matches the group field's id.
        listShowParameter.getListFilterParameter().setFilter(taxareaFilter.and(taxationsysFilter));
    }

    /**
     * 更改数据后触发的方法，在服务端运行
     *
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The category was chosen under the old area group's filter and may no longer match, so it
        // is cleared.
        if (name.equals(F7_TAXAREAGROUP)) {
            //联动获取清空
            getModel().setValue(F7_TAXCATEGORY, null);
        }
    }

    /**
     * 操作前触发
     *
     * @param args 事件对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 保存前生成名称
        if (args.getSource() instanceof Save) {
            // The name is generated before the save runs so that it is stored with the record.
            generateName();
        }
    }

    /**
     * 自动生成名称
     */
    protected void generateName() {
        OrmLocaleValue nameLocalValue = (OrmLocaleValue) getModel().getValue(MULTILANG_NAME);
        // Only an existing but empty name in the current locale is filled, and a typed name is
        // never overwritten.
        if (nameLocalValue != null && StringUtils.isEmpty(nameLocalValue.getLocaleValue())) {
            DynamicObject taxationsys = (DynamicObject) getModel().getValue(F7_GROUP);
            DynamicObject taxareagroup = (DynamicObject) getModel().getValue(F7_TAXAREAGROUP);
            DynamicObject taxcategory = (DynamicObject) getModel().getValue(F7_TAXCATEGORY);
            String taxcycle = (String) getModel().getValue(ENUM_TAXCYCLE);
            TaxCycleEnum taxCycleEnum = TaxCycleEnum.getTaxCycleEnumByCode(taxcycle);
            // If any of the three lookups is empty, the name stays blank and the save goes on.
            if (taxationsys == null || taxareagroup == null || taxcategory == null) {
                return;
            }

            // The parts are joined by underscores in the order group, area group, category, cycle.
            // With names A, B and C and an unknown cycle code, the result is A_B_C_, ending in an
            // underscore.
            String name = String.format("%1$s_%2$s_%3$s_%4$s",
                    taxationsys.getString("name"),
                    taxareagroup.getString("name"),
                    taxcategory.getString("name"),
                    taxCycleEnum == null ? "" : taxCycleEnum.getName().loadKDString());
            nameLocalValue.setLocaleValue(name);
            // The updated locale object is written back through the model under the name field.
            getModel().setValue(MULTILANG_NAME, nameLocalValue);
        }
    }


}
