/*
 * Edit plugin for a mapping-entity bill built around the mapobjectnew field. The F7 list for that
 * field hides value sources that existing mapping records already use. Picking a value copies the
 * target object into mapobject and the picked name into name. When the bill is opened for editing,
 * the field is locked so the mapping keeps its first choice.
 */
package kd.taxc.tctb.formplugin.org.mapping;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.orgmap.OrgMapBusiness;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 映射实体插件
 *
 */
public class OrgMapEntityEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    public static final String VALUESOURCE = "valuesource";


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
        // Only the EDIT status locks the field; in any other status, such as a new bill,
        // mapobjectnew can still be picked.
        if (bsp.getStatus() == OperationStatus.EDIT) {
            this.getView().setEnable(false, new String[]{"mapobjectnew"});
        }
    }

    /**
     * 注册映射属性F7选择监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit mapobjectNewBasedataEdit = this.getControl("mapobjectnew");
        mapobjectNewBasedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if (StringUtil.equalsIgnoreCase(name, "mapobjectnew")) {
            // 辅助资料下拉，过滤掉已添加的映射属性
            DynamicObject[] orgMaps = OrgMapBusiness.queryOrgMapByIds(null);
            // Records with an empty mapobjectnew are skipped, and the valuesource numbers of the
            // rest form the not-in list; for example, if numbers A and B are already used, only
            // other value sources show in the picker.
            List<String> existValueSource = Stream.of(orgMaps)
                    .filter(v -> v.getDynamicObject("mapobjectnew") != null)
                    .map(v -> v.getDynamicObject("mapobjectnew").getString("valuesource.number"))
                    .collect(Collectors.toList());
            QFilter filter = new QFilter("valuesource.number", "not in", existValueSource);
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(filter);
        }

    }

    /**
     * 页面上字段值改变，给其他字段赋值
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (StringUtil.equalsIgnoreCase(propertyName, "mapobjectnew")) {
            // 映射属性变更时，同时更新名称
            DynamicObject newValObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (ObjectUtils.isNotEmpty(newValObj)) {
                DynamicObject auxpropDyn = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // 1:标准字段，valuesource 2:自定义字段
                String valueType = auxpropDyn.getString("valuetype");
                // The valuetype decides what mapobject holds: either the id of the linked
                // valuesource or a fixed form number string. Any other valuetype leaves mapobject
                // as it was, but name is still copied.
                if ("1".equals(valueType)) {
                    this.getModel().setValue("mapobject", auxpropDyn.getDynamicObject("valuesource").get("id"));
                } else if ("2".equals(valueType)) {
                    // 自定义字段，表
                    this.getModel().setValue("mapobject", "bos_assistantdata_detail");
                }
                // 同时赋值名称
                this.getModel().setValue("name", newValObj.getString("name"));
            }
        }

    }
}
