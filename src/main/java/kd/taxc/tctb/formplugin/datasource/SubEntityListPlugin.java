/*
 * Lists the sub-entities of the bill named by the "mainEntity" custom parameter in an entry grid,
 * and returns the one the user picks. afterCreateNewData fills one grid row per entity other than
 * the main one. The OK button sends the first selected row's name and number back to the parent as
 * JSON and closes the dialog.
 */
package kd.taxc.tctb.formplugin.datasource;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.common.util.StringUtil;

/**
 * @Description 选择子实体列表插件
 * 
 */
public class SubEntityListPlugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";
    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is wired; other controls keep their default behaviour.
        this.addClickListeners(new String[] {BTNOK});
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource(); //操作控件
        //确定
        if (source instanceof Button && BTNOK.equals(((Button) source).getKey())) {
            JSONObject result = new JSONObject();
            EntryGrid entryList = this.getControl("entryentity");
            int[] selectRows = entryList.getSelectRows();
            // With no selected row a message is shown and the dialog stays open; with several rows
            // selected, only the first is returned.
            if(selectRows.length > 0){
                result.put("name", this.getModel().getValue("name", selectRows[0]));
                result.put("number", this.getModel().getValue("number", selectRows[0]));
                this.getView().returnDataToParent(result); // 返回数据
                this.getView().close();
            }else{
                this.getView().showMessage(ResManager.loadKDString("没有选中行。", "SubEntityListPlugin_0", "taxc-tctb-formplugin", new Object[0]));
            }
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        String entityNumber = this.getView().getFormShowParameter().getCustomParam("mainEntity"); // 获取单据标识
        if (StringUtil.isNotBlank(entityNumber)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, EntityType> entityMap = mainEntityType.getAllEntities(); // 获取单据实体
            // The map includes the main entity itself, so a size above one means at least one
            // sub-entity exists; a bill with only a header entity gets no rows.
            if (entityMap != null && entityMap.size() > 1) {
                EntityType mainEntity = entityMap.get(entityNumber);
                String mainEntityName = mainEntity.getDisplayName().toString();
                Map<String, EntityType> subEntityMap = new HashMap<>();
                // Working on a copy means removing the main entity does not touch the map returned
                // by the metadata.
                subEntityMap.putAll(entityMap);
                subEntityMap.remove(entityNumber); // 移除主实体
                // The rows are created up front and filled by index, so entryRow has to advance
                // once per entry. Row order follows the HashMap's iteration order, not the
                // metadata order.
                this.getModel().batchCreateNewEntryRow("entryentity", subEntityMap.size()); // 按子实体数量添加分录行
                int entryRow = 0;
                for (Map.Entry<String, EntityType> entry : subEntityMap.entrySet()) {
                    EntityType entityType = entry.getValue();
                    StringBuilder itemName = new StringBuilder();
                    // The row name joins the two display names with a dot, for example "Order" and
                    // "Lines" give "Order.Lines".
                    itemName.append(mainEntityName).append(".").append(entityType.getDisplayName().toString());
                    // 设置值
                    // 标识
                    this.getModel().setValue("number", entry.getKey(), entryRow);
                    // 名称
                    this.getModel().setValue("name", itemName.toString(), entryRow);
                    // 类型
                    this.getModel().setValue("type", entityType.getDisplayName(), entryRow);
                    entryRow++;
                }
            }
        }
    }
}
