/*
 * Background service that writes a taxpayer detail value onto tax organisations for the given
 * taxation systems. For each org in the map, it loads the bastax_taxorg record and sets the header
 * when the China system is listed. It then sets every entry row whose taxation system is listed
 * and saves the org. Unknown org ids are skipped.
 */
package kd.taxc.tctb.business.taxcmain.mservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctb.common.constant.OrgConstant;

/**
 * 更新税务组织的是否纳税人明细（服务 UpdateTaxOrgTaxpayerMServiceImpl，应用 tctb）
 */
public class UpdateTaxOrgTaxpayerMServiceImpl {
    /**
     * The parameter holds orgIdTaxationSysIdMap (JSON text: org id to comma-joined taxation system ids)
     * and taxpayerDetail. Each tax org's entry rows of those systems get the detail; so does its header
     * when the China system is among them.
     */
    public void execute(String param) {
        JSONObject json = JSON.parseObject(param);
        Map<Long, String> orgSystems = JSON.parseObject(json.getString("orgIdTaxationSysIdMap"), new TypeReference<Map<Long, String>>() {
        });
        String detail = json.getString("taxpayerDetail");
        for (Map.Entry<Long, String> org : orgSystems.entrySet()) {
            DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "id,taxpayerdetail,entryentity",
                    new QFilter[]{new QFilter("id", "=", org.getKey())});
            if (taxOrg == null) {
                continue;
            }
            // A value of two ids joined by a comma yields a two-element list. Long.valueOf throws
            // on a blank or non-numeric part.
            List<Long> systems = Arrays.stream(org.getValue().split(",")).map(Long::valueOf).collect(Collectors.toList());
            // The header field follows the China system only; other systems change just their own
            // entry rows.
            if (systems.contains(OrgConstant.TAX_CHINA)) {
                taxOrg.set("taxpayerdetail", detail);
            }
            for (DynamicObject entry : taxOrg.getDynamicObjectCollection("entryentity")) {
                // Rows whose taxation system is not listed keep their current detail.
                if (systems.contains(entry.getLong("entry_taxationsys.id"))) {
                    entry.set("entry_taxpayerdetail", detail);
                }
            }
            // One update per org, made after both the header and the rows have been set.
            SaveServiceHelper.update(taxOrg);
        }
    }
}
