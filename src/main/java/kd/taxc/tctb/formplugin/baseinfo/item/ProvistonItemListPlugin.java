/*
 * Narrows the provision item list and pre-fills its tax system filter. setFilter builds at most
 * one custom filter from two optional show parameters: a menu filter looked up under
 * "itp_proviston_item" by its key, and a name search limited to three tax type ids. When both
 * parameters are present the two conditions are OR-ed, and when neither yields a filter the list
 * gets no custom condition from this plugin. filterContainerInit then defaults the common filter
 * on the tax system name column to the value returned by TaxValidGetUtils.getChinaTaxSystem().
 */
package kd.taxc.tctb.formplugin.baseinfo.item;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.enums.MenuFilterEnum;
import kd.taxc.util.TaxValidGetUtils;

import org.apache.commons.lang3.StringUtils;

public class ProvistonItemListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e){
        QFilter filter = null;

        String filterKey = getView().getFormShowParameter().getCustomParam("filterKey");
        if(StringUtils.isNotEmpty(filterKey)){
            // An unknown key returns null, which leaves filter null, so the name search below can
            // still stand alone.
            MenuFilterEnum menuFilterEnum = MenuFilterEnum.getEnumByKey("itp_proviston_item", filterKey);
            if(menuFilterEnum != null)filter = menuFilterEnum.getFilter();
        }


        String filterFjsf = getView().getFormShowParameter().getCustomParam("filterFjsf");
        if(StringUtils.isNotEmpty(filterFjsf)){
            // The search text is wrapped in wildcards for a substring match: "abc" becomes like
            // "%abc%", limited to rows whose tax type id is in the list.
            QFilter fjsfFilter = new QFilter("taxtype", QCP.in, Arrays.asList(6L,19L,20L))
                    .and(new QFilter("name", QCP.like, "%"+filterFjsf+"%"));
            // OR widens rather than narrows: with both parameters set, a row shows if it matches
            // the menu filter or the name search.
            filter = filter == null?fjsfFilter:filter.or(fjsfFilter);
        }

        if (filter != null){
            e.setCustomQFilters(Collections.singletonList(filter));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();

        for(FilterColumn column : filterColumnList) {
            if("taxsystem.name".equals(column.getFieldName())){
                // The cast assumes every common filter column is a CommonFilterColumn.
                CommonFilterColumn typeColumn = (CommonFilterColumn)column;
                String chinaTaxSystem = TaxValidGetUtils.getChinaTaxSystem();
                typeColumn.setDefaultValue(chinaTaxSystem);
            }
        }
    }
}
