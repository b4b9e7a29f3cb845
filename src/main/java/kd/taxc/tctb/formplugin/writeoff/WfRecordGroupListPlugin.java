/*
 * Rewrites each list row's stored group field keys into readable captions just before the page
 * data is packaged. For each row, it loads the row's schemes with their write-off types and
 * collects field captions from each type's target object metadata. It then replaces the
 * comma-separated keys with the matching captions.
 */
package kd.taxc.tctb.formplugin.writeoff;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class WfRecordGroupListPlugin extends AbstractListPlugin {


    @Override
    public void afterBindData(EventObject e) {
        // This only defers to the base class; no list-specific work happens on bind.
        super.afterBindData(e);
    }

    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject row : pageData) {

            // Holds comma-separated field keys, such as entry.amount,entry.taxrate.
            String groupField = row.getString("groupfield");
            DynamicObjectCollection wfSchemes = row.getDynamicObjectCollection("wfscheme");
            // The scheme ids are taken from the record's own schemes, with duplicates removed.
            List<Long> wfSchemeIds = wfSchemes.stream().map(m -> m.getLong("fbasedataid.id")).distinct().sorted().collect(Collectors.toList());
            QFilter schemeFilter = new QFilter("id", "in", wfSchemeIds);
            DynamicObject[] wfSchemeFromDB = BusinessDataServiceHelper.load("tctb_wf_scheme", "writeofftype", schemeFilter.toArray());
            // The captions of all the schemes' target objects are gathered, so the last scheme
            // writes the captions from them all.
            Map<String, LocaleString> fieldMapping = new HashMap<>(16);
            for (DynamicObject wfScheme : wfSchemeFromDB) {
                DynamicObject writeOffType = wfScheme.getDynamicObject("writeofftype");
                fieldMapping.putAll(getFieldMapping(writeOffType));
                // Splits the value into keys; empty pieces left by stray commas are skipped below.
                String[] fields = groupField.split(",");
                StringBuilder displayName = new StringBuilder();
                for (String s : fields) {
                    if(!StringUtils.isEmpty(s)){
                        String[] fieldPaths = s.split("\\.");
                        // The lookup uses the last path segment only, so "entry.amount" matches
                        // the field named "amount". A field no target has keeps its key.
                        LocaleString localeString = fieldMapping.get(fieldPaths[fieldPaths.length - 1]);
                        // Each caption, or each unmatched key, is followed by a comma that is
                        // trimmed below; keys amount and rate with captions Amount and Rate build
                        // "Amount,Rate,".
                        displayName.append(localeString == null ? s : localeString).append(',');
                    }

                }
                // 去掉末尾的逗号
                String substring = displayName.length() > 0 ? displayName.substring(0, displayName.length() - 1) : "";
                // If the row's schemes load nothing, this loop body never runs and the raw keys
                // stay in the row.
                row.set("groupfield",substring);
            }
        }

    }

    /**
     * Maps each field name to its display name for every field of the type's target object, and
     * returns an empty map when the type, its target object or the object's number is missing.
     */
    private Map<String,LocaleString> getFieldMapping( DynamicObject wfType){
        Map<String,LocaleString>  map = new HashMap<>(16) ;
        if(wfType == null){
            return  map;
        }
        DynamicObject wfRecord = wfType.getDynamicObject("targetobj");
        if(wfRecord == null){
            return  map;
        }
        String number = wfRecord.getString("number");
        if (number == null){
            return map;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
        // The map is keyed by the bare field name, so same-named fields in two entities leave only
        // the last one put.
        Collection<IDataEntityProperty> properties = dataEntityType.getAllFields().values();
        for (IDataEntityProperty property : properties) {
            map.put(property.getName(),property.getDisplayName());
        }
        return map;
    }
}
