/*
 * Validates rows from a batch import of organisation tax records before they are saved, and
 * rejects bad rows by logging an error against the row's start index and removing it from the
 * batch. beforeSave first calls queryGather once for the whole batch. That call collects every
 * referenced organisation, taxation-system, tax-category, supplier, customer and aptitude number,
 * queries each reference table in bulk, and fills shared lists and maps held in one cacheMap. Each
 * row is then checked against those results in a fixed order, and checkFieldsBeforeSave and
 * checkFields finish with required-field and per-row lookups. save marks every surviving row as
 * initial before handing the batch to the base class.
 */
package kd.taxc.tctb.formplugin.org.ver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

public class OrgTaxVerImportPlugin extends BatchImportPlugin {

    /**
     * Select list for the bastax_taxorg load in checkFieldsBeforeSave; that method reads only the
     * entryentity collection, each entry's entry_taxationsys.number and its entry_istaxpayer flag.
     */
    private static final String BASTAX_TAXORG_FIELD = "id,org,taxpayer,istaxpayer,unifiedsocialcode,cmborgtype,status,isvirtual,taxpayerdetail,licensestatus,org_id,cmborgtype_id,entryentity,entryentity.entry_taxpayerdetail,entryentity.entry_taxationsys,entryentity.entry_unifiedsocialcode,entryentity.entry_status,entryentity.entry_istaxpayer,entryentity.entry_taxpayer";

    /**
     * 默认去重字段，多个字段用逗号分隔。
     */
    public String getDefaultKeyFields() {
        // orgid and taxationsys together form the duplicate key, which matches the org-plus-system
        // pair that queryGather counts for the single-main-record check.
        return "orgid,taxationsys";
    }

    @Override
    public String getBillFormId() {
        return super.getBillFormId();
    }

    @Override
    public String getDefaultImportType() {
        return super.getDefaultImportType();
    }

    /**
     * Always answers true, so the base class is told to use its batch mode for this import.
     */
    protected boolean isForceBatch() {
        return true;
    }

    private boolean isNewType() {
        // True only when the import context carries an "importtype" option whose string form is
        // exactly "new". A missing option map, a missing key or any other value gives false.
        // queryGather uses this to decide whether existing tctb_tax_main records also count toward
        // the one-record-per-system limit.
        Map<String, Object> option = ctx.getOption();
        if (MapUtils.isEmpty(option)) {
            return false;
        }
        Object importtype = option.get("importtype");
        return StringUtils.isNotBlank(importtype) && StringUtils.equals("new", importtype.toString());
    }

    private void remove(List<ImportBillData> data, Iterator<ImportBillData> partList) {
        // Drops the row the iterator last returned, so it must be called after partList.next() and
        // at most once per row. When the batch list is empty, nothing is removed.
        if (ObjectUtils.isNotEmpty(data)) {
            partList.remove();
        }
    }

    /**
     * 数据汇总：分组和批量查询
     */
    private void queryGather(List<ImportBillData> billdatas, Map<String, Object> cacheMap) {
        // Every list and map below is taken from the cacheMap that beforeSave built and is filled
        // in place, so beforeSave sees the results through its own references after this returns.
        // All entries are keyed by the business "number" of the referenced record.
        List<String> taxationSysExpdateList = (List<String>) cacheMap.get("taxationSysExpdateList");
        List<String> taxationSysNoExistList = (List<String>) cacheMap.get("taxationSysNoExistList");
        List<String> taxationSysDisableList = (List<String>) cacheMap.get("taxationSysDisableList");
        List<String> taxTypeExpdateList = (List<String>) cacheMap.get("taxTypeExpdateList");
        List<String> taxTypeDisableList = (List<String>) cacheMap.get("taxTypeDisableList");
        List<String> taxTypeNoExistList = (List<String>) cacheMap.get("taxTypeNoExistList");
        List<String> orgNumberNoExistList = (List<String>) cacheMap.get("orgNumberNoExistList");
        Map<String, String> taxTypeTaxationmap = (Map<String, String>) cacheMap.get("taxTypeTaxationmap");
        Map<String, List<String>> orgTaxationMap = (Map<String, List<String>>) cacheMap.get("orgTaxationMap");
        Map<String, Map<String, Integer>> orgMainExistTaxationMap = (Map<String, Map<String, Integer>>) cacheMap.get("orgMainExistTaxationMap");
        List<String> supplierDisableList = (List<String>) cacheMap.get("supplierDisableList");
        List<String> supplierNoExistList = (List<String>) cacheMap.get("supplierNoExistList");
        List<String> customerDisableList = (List<String>) cacheMap.get("customerDisableList");
        List<String> customerNoExistList = (List<String>) cacheMap.get("customerNoExistList");
        List<String> taxaptitudesNoExistList = (List<String>) cacheMap.get("taxaptitudesNoExistList");
        List<String> taxaptitudesDisableList = (List<String>) cacheMap.get("taxaptitudesDisableList");
        // One set per reference table, so each distinct number is queried once per batch no matter
        // how many rows share it.
        Set<String> orgNumberSet = new HashSet<>(16), taxationsysNumerSet = new HashSet<>(16), taxcategoriesNumberSet = new HashSet<>(16), supplierNumberSet = new HashSet<>(16), customerNumberSet = new HashSet<>(16), taxaptitudesNumberSet = new HashSet<>(16);
        for (ImportBillData importBillData : billdatas) {
            JSONObject data = importBillData.getData();
            // A row without an orgid object adds an empty string to the set. That empty number is
            // queried like any other and lands in the not-exist list when no record matches it.
            orgNumberSet.add(ObjectUtils.isNotEmpty(data.getJSONObject("orgid")) ? data.getJSONObject("orgid").getString("number") : "");
            taxationsysNumerSet.add(ObjectUtils.isNotEmpty(data.getJSONObject("taxationsys")) ? data.getJSONObject("taxationsys").getString("number") : "");
            supplierNumberSet.add(ObjectUtils.isNotEmpty(data.getJSONObject("acctsupplier")) ? data.getJSONObject("acctsupplier").getString("number") : "");
            customerNumberSet.add(ObjectUtils.isNotEmpty(data.getJSONObject("acctcustomer")) ? data.getJSONObject("acctcustomer").getString("number") : "");
            if (data.containsKey("hwsentryentity")) {
                //关联税种
                JSONArray hwsEnrtys = data.getJSONArray("hwsentryentity");
                if (ObjectUtils.isNotEmpty(hwsEnrtys)) {
                    for (int i = 0; i < hwsEnrtys.size(); i++) {
                        JSONObject hwsEntry = hwsEnrtys.getJSONObject(i);
                        JSONObject hwstaxtype = hwsEntry.getJSONObject("hwstaxtype");
                        taxcategoriesNumberSet.add(ObjectUtils.isNotEmpty(hwstaxtype) ? hwstaxtype.getString("number") : "");
                    }
                }
            }
            // Counts batch rows per org number and taxation-system number. For example, two rows
            // for org A and system X give A -> {X: 2}. beforeSave later rejects any pair whose
            // count is above 1.
            if (ObjectUtils.isNotEmpty(data.getJSONObject("orgid")) && ObjectUtils.isNotEmpty(data.getJSONObject("taxationsys"))) {
                String orgNumber = data.getJSONObject("orgid").getString("number");
                String taxationsysNumber = data.getJSONObject("taxationsys").getString("number");
                if (orgMainExistTaxationMap.containsKey(orgNumber)) {
                    Map<String, Integer> map = orgMainExistTaxationMap.get(orgNumber);
                    if (map.containsKey(taxationsysNumber)) {
                        map.put(taxationsysNumber, map.get(taxationsysNumber) + 1);
                    } else {
                        map.put(taxationsysNumber, 1);
                    }
                } else {
                    Map<String, Integer> map = new HashMap<>();
                    map.put(taxationsysNumber, 1);
                    orgMainExistTaxationMap.put(orgNumber, map);
                }
            }
            if (data.containsKey("hwsqualentry")) {
                //资质名称 适用税种
                JSONArray hwsqualentry = data.getJSONArray("hwsqualentry");
                if (ObjectUtils.isNotEmpty(hwsqualentry)) {
                    for (int i = 0; i < hwsqualentry.size(); i++) {
                        JSONObject hwsqual = hwsqualentry.getJSONObject(i);
                        JSONObject taxaptitudes = hwsqual.getJSONObject("taxaptitudes");
                        taxaptitudesNumberSet.add(ObjectUtils.isNotEmpty(taxaptitudes) ? taxaptitudes.getString("number") : "");
                        JSONObject applytaxtype = hwsqual.getJSONObject("applytaxtype");
                        if (ObjectUtils.isNotEmpty(applytaxtype)) {
                            // applytaxtype carries a comma-separated list of tax-category numbers.
                            // Each part joins the same set as the hwsentryentity tax types, so
                            // both are checked in the single bd_taxcategory query below.
                            taxcategoriesNumberSet.addAll(Arrays.asList(applytaxtype.getString("number").split(",")));
                        }
                    }
                }
            }
        }
        // The set is non-empty whenever the batch has a row, because a missing orgid still adds an
        // empty string. Numbers missing from bos_org are recorded as not existing, and an empty
        // query result marks every collected number that way.
        if (ObjectUtils.isNotEmpty(orgNumberSet)) {
            QFilter numberQ = new QFilter("number", "in", orgNumberSet);
            DynamicObjectCollection collection = QueryServiceHelper.query("bos_org", "number", new QFilter[]{numberQ});
            if (ObjectUtils.isNotEmpty(collection)) {
                Set<String> existOrgNumbers = collection.stream().map(o -> (o.getString("number"))).collect(Collectors.toSet());
                List<String> orgNumberNoExistLists = orgNumberSet.stream().filter(number -> !existOrgNumbers.contains(number)).collect(Collectors.toList());
                orgNumberNoExistList.addAll(orgNumberNoExistLists);
            } else {
                orgNumberNoExistList.addAll(orgNumberSet);
            }
            // 组织的税制信息
            DynamicObjectCollection coll = QueryServiceHelper.query("bastax_taxorg",
                    "org.number,entryentity,entryentity.entry_taxationsys.number",
                    new QFilter[]{new QFilter("org.number", "in", orgNumberSet)});

            // The query returns one row per tax-org entry, so an org with entries for systems X
            // and Y ends up as A -> [X, Y]. An org with no bastax_taxorg record gets no key at
            // all, which beforeSave reports as tax-org info not generated.
            for (DynamicObject row : coll) {
                String orgNumber = row.getString("org.number");
                if (orgTaxationMap.containsKey(orgNumber)) {
                    orgTaxationMap.get(orgNumber).add(row.getString("entryentity.entry_taxationsys.number"));
                } else {
                    List<String> list = new ArrayList<>();
                    list.add(row.getString("entryentity.entry_taxationsys.number"));
                    orgTaxationMap.put(orgNumber, list);
                }
            }
            // In "new" import mode, tax-main records that already exist are added to the same
            // counts as the batch rows. One stored record plus one imported row for org A and
            // system X gives a count of 2, and that row is then rejected.
            if (isNewType()) {
                //查询纳税主体
                DynamicObjectCollection orgMainCol = QueryServiceHelper.query("tctb_tax_main",
                        "orgid.number,taxationsys.number",
                        new QFilter[]{new QFilter("orgid.number", "in", orgNumberSet)});
                for (DynamicObject row : orgMainCol) {
                    String orgNumber = row.getString("orgid.number");
                    String taxationsysNumber = row.getString("taxationsys.number");
                    if (orgMainExistTaxationMap.containsKey(orgNumber)) {
                        Map<String, Integer> map = orgMainExistTaxationMap.get(orgNumber);
                        if (map.containsKey(taxationsysNumber)) {
                            map.put(taxationsysNumber, map.get(taxationsysNumber) + 1);
                        } else {
                            map.put(taxationsysNumber, 1);
                        }
                    } else {
                        Map<String, Integer> map = new HashMap<>();
                        map.put(taxationsysNumber, 1);
                        orgMainExistTaxationMap.put(orgNumber, map);
                    }
                }
            }

        }
        // Each taxation-system number found goes into at most one of the disabled or expired
        // lists, because the continue skips the date check for rows that are not enabled. Numbers
        // absent from the result go into the not-exist list.
        if (ObjectUtils.isNotEmpty(taxationsysNumerSet)) {
            QFilter taxNumberQ = new QFilter("number", "in", taxationsysNumerSet);
            DynamicObjectCollection collection = QueryServiceHelper.query("bd_taxationsys", "number,expdate,activedate,enable", new QFilter[]{taxNumberQ});
            for (DynamicObject row : collection) {
                // A record counts as enabled only when its enable value equals "1", ignoring case;
                // anything else, including null, counts as disabled.
                if (!StringUtil.equalsIgnoreCase(row.getString("enable"), "1")) {//未启用
                    taxationSysDisableList.add(row.getString("number"));
                    continue;
                }
                // Uses the current time at query time, checked against the record's activedate and
                // expdate; a record outside that window goes into the expired list.
                boolean effectiveDate = DateUtils.isEffectiveDate(new Date(), row.getDate("activedate"), row.getDate("expdate"));
                if (!effectiveDate) {
                    taxationSysExpdateList.add(row.getString("number"));
                }
            }
            // Not-existing numbers are the collected numbers minus those the query returned,
            // whatever their state, so a disabled or expired number is never also reported as
            // missing.
            if (ObjectUtils.isNotEmpty(collection)) {
                Set<String> existTaxationSysNumbers = collection.stream().map(o -> (o.getString("number"))).collect(Collectors.toSet());
                List<String> taxationSysNoExistLists = taxationsysNumerSet.stream().filter(number -> !existTaxationSysNumbers.contains(number)).collect(Collectors.toList());
                taxationSysNoExistList.addAll(taxationSysNoExistLists);
            } else {
                taxationSysNoExistList.addAll(taxationsysNumerSet);
            }
        }

        // Suppliers are checked only for existence and the enable flag, with no date window. The
        // customer block below follows the same pattern.
        if (ObjectUtils.isNotEmpty(supplierNumberSet)) {
            //校验供应商
            QFilter supplierNumberQ = new QFilter("number", "in", supplierNumberSet);
            DynamicObjectCollection collection = QueryServiceHelper.query("bd_supplier", "number,enable", new QFilter[]{supplierNumberQ});
            for (DynamicObject row : collection) {
                if (!StringUtil.equalsIgnoreCase(row.getString("enable"), "1")) {//未启用
                    supplierDisableList.add(row.getString("number"));
                }
            }
            if (ObjectUtils.isNotEmpty(collection)) {
                Set<String> existSupplierNumbers = collection.stream().map(o -> (o.getString("number"))).collect(Collectors.toSet());
                List<String> supplierNoExistLists = supplierNumberSet.stream().filter(number -> !existSupplierNumbers.contains(number)).collect(Collectors.toList());
                supplierNoExistList.addAll(supplierNoExistLists);
            } else {
                supplierNoExistList.addAll(supplierNumberSet);
            }
        }
        // The empty string from a row with no acctcustomer can land in the not-exist list, but
        // beforeSave checks customers only when the row has an acctcustomer object, so that entry
        // is never matched.
        if (ObjectUtils.isNotEmpty(customerNumberSet)) {
            //校验客户
            QFilter customerNumberQ = new QFilter("number", "in", customerNumberSet);
            DynamicObjectCollection collection = QueryServiceHelper.query("bd_customer", "number,enable", new QFilter[]{customerNumberQ});
            for (DynamicObject row : collection) {
                if (!StringUtil.equalsIgnoreCase(row.getString("enable"), "1")) {//未启用
                    customerDisableList.add(row.getString("number"));
                }
            }
            if (ObjectUtils.isNotEmpty(collection)) {
                Set<String> existCustomerNumbers = collection.stream().map(o -> (o.getString("number"))).collect(Collectors.toSet());
                List<String> customerNoExistLists = customerNumberSet.stream().filter(number -> !existCustomerNumbers.contains(number)).collect(Collectors.toList());
                customerNoExistList.addAll(customerNoExistLists);
            } else {
                customerNoExistList.addAll(customerNumberSet);
            }
        }
        // A category is disabled, expired or mapped, in that order of precedence. Only enabled,
        // in-date categories get a taxTypeTaxationmap entry, so a missing map key does not mean
        // the category is missing.
        if (!ObjectUtils.isEmpty(taxcategoriesNumberSet)) {
            QFilter taxNumberQ = new QFilter("number", "in", taxcategoriesNumberSet);
            DynamicObjectCollection collection = QueryServiceHelper.query("bd_taxcategory", "number,taxationsysid.number,activedate,expdate,enable", new QFilter[]{taxNumberQ});
            for (DynamicObject row : collection) {
                String number = row.getString("number");
                if (!StringUtil.equalsIgnoreCase(row.getString("enable"), "1")) {//未启用
                    taxTypeDisableList.add(number);
                    continue;
                }
                boolean effectiveDate = DateUtils.isEffectiveDate(new Date(), row.getDate("activedate"), row.getDate("expdate"));
                if (!effectiveDate) {
                    taxTypeExpdateList.add(number);
                    continue;
                }
                // Maps the category number to the number of its own taxation system; beforeSave
                // and checkHwsQualEntityFields compare this against the row's system.
                taxTypeTaxationmap.put(row.getString("number"), row.getString("taxationsysid.number"));
            }
            if (ObjectUtils.isNotEmpty(collection)) {
                Set<String> existTaxTypeNumbers = collection.stream().map(o -> (o.getString("number"))).collect(Collectors.toSet());
                List<String> taxTypeNoExistLists = taxcategoriesNumberSet.stream().filter(number -> !existTaxTypeNumbers.contains(number)).collect(Collectors.toList());
                taxTypeNoExistList.addAll(taxTypeNoExistLists);
            } else {
                taxTypeNoExistList.addAll(taxcategoriesNumberSet);
            }

        }
        // Aptitudes are checked for existence and the enable flag only; checkHwsQualEntityFields
        // reports the results per row.
        if (ObjectUtils.isNotEmpty(taxaptitudesNumberSet)) {
            QFilter taxNumberQ = new QFilter("number", "in", taxaptitudesNumberSet);
            DynamicObjectCollection collection = QueryServiceHelper.query("bd_taxaptitudes", "number,enable", new QFilter[]{taxNumberQ});
            for (DynamicObject row : collection) {
                if (!StringUtil.equalsIgnoreCase(row.getString("enable"), "1")) {//未启用
                    taxaptitudesDisableList.add(row.getString("number"));
                }
            }
            if (ObjectUtils.isNotEmpty(collection)) {
                Set<String> existTaxaptitudesNumbers = collection.stream().map(o -> (o.getString("number"))).collect(Collectors.toSet());
                List<String> taxaptitudesNoExistLists = taxaptitudesNumberSet.stream().filter(number -> !existTaxaptitudesNumbers.contains(number)).collect(Collectors.toList());
                taxaptitudesNoExistList.addAll(taxaptitudesNoExistLists);
            } else {
                taxaptitudesNoExistList.addAll(taxaptitudesNumberSet);
            }
        }
    }

    /**
     * Runs the base-class step first and then filters the same list in place. Rows still in
     * billdatas afterwards are the ones passed on to save.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // With a null or empty batch nothing is gathered and nothing is checked.
        if (ObjectUtils.isNotEmpty(billdatas)) {
            List<String> orgNumberNoExistList = new ArrayList<>(16), taxationSysExpdateList = new ArrayList<>(16),
                    taxationSysNoExistList = new ArrayList<>(16), taxationSysDisableList = new ArrayList<>(16),
                    taxTypeExpdateList = new ArrayList<>(16), taxTypeDisableList = new ArrayList<>(16),
                    taxTypeNoExistList = new ArrayList<>(16), supplierDisableList = new ArrayList<>(16),
                    supplierNoExistList = new ArrayList<>(16), customerDisableList = new ArrayList<>(16),
                    customerNoExistList = new ArrayList<>(16), taxaptitudesNoExistList = new ArrayList<>(16),
                    taxaptitudesDisableList = new ArrayList<>(16);
            Map<String, String> taxTypeTaxationmap = new HashMap<>(16);
            Map<String, List<String>> orgTaxationMap = new HashMap<>(16);
            Map<String, Map<String, Integer>> orgMainExistTaxationMap = new HashMap<>(16);
            // The key strings here must match the casts in queryGather and
            // checkHwsQualEntityFields exactly; a mismatch would give those methods null and fail
            // when they use it.
            Map<String, Object> cacheMap = new HashMap<>(16);
            cacheMap.put("orgNumberNoExistList", orgNumberNoExistList);
            cacheMap.put("taxationSysExpdateList", taxationSysExpdateList);
            cacheMap.put("taxationSysNoExistList", taxationSysNoExistList);
            cacheMap.put("taxationSysDisableList", taxationSysDisableList);
            cacheMap.put("taxTypeExpdateList", taxTypeExpdateList);
            cacheMap.put("taxTypeDisableList", taxTypeDisableList);
            cacheMap.put("taxTypeNoExistList", taxTypeNoExistList);
            cacheMap.put("supplierDisableList", supplierDisableList);
            cacheMap.put("supplierNoExistList", supplierNoExistList);
            cacheMap.put("customerDisableList", customerDisableList);
            cacheMap.put("customerNoExistList", customerNoExistList);
            cacheMap.put("taxTypeTaxationmap", taxTypeTaxationmap);
            cacheMap.put("orgTaxationMap", orgTaxationMap);
            cacheMap.put("orgMainExistTaxationMap", orgMainExistTaxationMap);
            cacheMap.put("taxaptitudesNoExistList", taxaptitudesNoExistList);
            cacheMap.put("taxaptitudesDisableList", taxaptitudesDisableList);
            // 批量的重复组织问题、汇总税制问题
            queryGather(billdatas, cacheMap);
            // An explicit iterator is used because rejected rows are removed while looping. Each
            // failing check logs, removes the row and moves on with continue, so a row gets at
            // most one error from this loop before checkFieldsBeforeSave.
            Iterator<ImportBillData> partList = billdatas.iterator();
            while (partList.hasNext()) {
                ImportBillData importBillData = partList.next();
                int index = importBillData.getStartIndex();
                JSONObject data = importBillData.getData();
                // A row is treated as main info when it carries either the overseas tax-type
                // entries (hwsentryentity) or the category entries (categoryentryentity). Only
                // main-info rows go through the taxation-system, partner, tax-type and
                // single-record checks below.
                boolean isMainInfo = false;
                if (data.containsKey("hwsentryentity")) {
                    isMainInfo = true;
                    JSONArray hwsEntryEntitys = data.getJSONArray("hwsentryentity");
                    for (int i = 0; i < hwsEntryEntitys.size(); i++) {
                        JSONObject hwsEntryEntity = hwsEntryEntitys.getJSONObject(i);
                        // 税种编码不是MYS-ServiceT、MYS-SalesT时清空hwssstregistno
                        JSONObject hwsTaxType = hwsEntryEntity.getJSONObject("hwstaxtype");
                        // A null tax type also clears the registration number. The change is made
                        // in the row's JSON, so it is what gets saved.
                        if (hwsTaxType == null || Stream.of("MYS-ServiceT", "MYS-SalesT").noneMatch(p -> p.equals(hwsTaxType.getString("number")))) {
                            hwsEntryEntity.put("hwssstregistno", "");
                        }
                    }
                } else if (data.containsKey("categoryentryentity")) {
                    isMainInfo = true;
                }
                //a.组织编码是否存在
                JSONObject orgJson = data.getJSONObject("orgid");
                // The organisation is checked before anything else because every later lookup is
                // keyed by its number.
                if (ObjectUtils.isEmpty(orgJson)) {
                    logger.log(index, ResManager.loadKDString("组织编码不能为空。", "OrgTaxVerImportPlugin_22", "taxc-tctb-formplugin", new Object[0])).fail();
                    remove(billdatas, partList);
                    continue;
                } else {
                    if (orgNumberNoExistList.contains(orgJson.getString("number"))) {
                        logger.log(index, String.format(ResManager.loadKDString("组织编码%1$s不存在，请修改。", "OrgTaxVerImportPlugin_23", "taxc-tctb-formplugin", new Object[0]), orgJson.getString("number"))).fail();
                        remove(billdatas, partList);
                        continue;
                    }
                }
                String orgNumber = orgJson.getString("number");
                // Only organisations with at least one tax-org entry have a key here, so the later
                // orgTaxationMap.get for this org cannot return null.
                if (!orgTaxationMap.containsKey(orgNumber)) {
                    logger.log(index, String.format(ResManager.loadKDString("组织编码%1$s的税务组织信息未生成，请先同步税务组织。", "OrgTaxVerImportPlugin_24", "taxc-tctb-formplugin", new Object[0]), orgNumber)).fail();
                    remove(billdatas, partList);
                    continue;
                }
                // b.税收制度编码是否存在、失效
                if (isMainInfo) {
                    // A main-info row needs a taxation system. It is then checked for being
                    // missing, expired and disabled, in that order; queryGather puts a number in
                    // at most one of those lists.
                    JSONObject taxationSysJson = data.getJSONObject("taxationsys");
                    if (ObjectUtils.isEmpty(taxationSysJson)) {
                        logger.log(index, ResManager.loadKDString("税收制度编码不能为空。", "OrgTaxVerImportPlugin_25", "taxc-tctb-formplugin", new Object[0])).fail();
                        remove(billdatas, partList);
                        continue;
                    }
                    String taxationNumber = taxationSysJson.getString("number");
                    if (taxationSysNoExistList.contains(taxationNumber)) {
                        logger.log(index, String.format(ResManager.loadKDString("税收制度编码%1$s不存在,请修改。", "OrgTaxVerImportPlugin_26", "taxc-tctb-formplugin", new Object[0]), taxationNumber)).fail();
                        remove(billdatas, partList);
                        continue;
                    }
                    if (taxationSysExpdateList.contains(taxationNumber)) {
                        logger.log(index, String.format(ResManager.loadKDString("税收制度编码%1$s已失效,请修改。", "OrgTaxVerImportPlugin_27", "taxc-tctb-formplugin", new Object[0]), taxationNumber)).fail();
                        remove(billdatas, partList);
                        continue;
                    }
                    if (taxationSysDisableList.contains(taxationNumber)) {
                        logger.log(index, String.format(ResManager.loadKDString("税收制度编码%1$s未启用,请修改。", "OrgTaxVerImportPlugin_28", "taxc-tctb-formplugin", new Object[0]), taxationNumber)).fail();
                        remove(billdatas, partList);
                        continue;
                    }

                    //c.组织税制
                    if (!orgTaxationMap.get(orgJson.getString("number")).contains(taxationNumber)) {
                        // Reached when the organisation's tax-org entries list other systems but
                        // not this one. For example, entries [X, Y] and a row for Z fail here.
                        logger.log(index, String.format(ResManager.loadKDString("组织编码%1$s未维护对应的税收制度%2$s。", "OrgTaxVerImportPlugin_29", "taxc-tctb-formplugin", new Object[0]), orgJson.getString("number"), taxationNumber)).fail();
                        remove(billdatas, partList);
                        continue;
                    }
                    //供应商、客户
                    JSONObject acctsupplier = data.getJSONObject("acctsupplier");
                    // Supplier and customer are optional. When given, a missing number is reported
                    // before a disabled one.
                    if (ObjectUtils.isNotEmpty(acctsupplier)) {
                        String supplierNumber = acctsupplier.getString("number");
                        if (supplierNoExistList.contains(supplierNumber)) {
                            logger.log(index, String.format(ResManager.loadKDString("供应商编码%s不存在，请修改。", "OrgTaxVerImportPlugin_43", "taxc-tctb-formplugin", new Object[0]), supplierNumber)).fail();
                            remove(billdatas, partList);
                            continue;
                        } else if (supplierDisableList.contains(supplierNumber)) {
                            logger.log(index, String.format(ResManager.loadKDString("供应商编码%s未启用，请修改。", "OrgTaxVerImportPlugin_44", "taxc-tctb-formplugin", new Object[0]), supplierNumber)).fail();
                            remove(billdatas, partList);
                            continue;
                        }
                    }
                    JSONObject acctcustomer = data.getJSONObject("acctcustomer");
                    if (ObjectUtils.isNotEmpty(acctcustomer)) {
                        String customerNumber = acctcustomer.getString("number");
                        if (customerNoExistList.contains(customerNumber)) {
                            logger.log(index, String.format(ResManager.loadKDString("客户编码%s不存在，请修改。", "OrgTaxVerImportPlugin_45", "taxc-tctb-formplugin", new Object[0]), customerNumber)).fail();
                            remove(billdatas, partList);
                            continue;
                        } else if (customerDisableList.contains(customerNumber)) {
                            logger.log(index, String.format(ResManager.loadKDString("客户编码%s未启用，请修改。", "OrgTaxVerImportPlugin_46", "taxc-tctb-formplugin", new Object[0]), customerNumber)).fail();
                            remove(billdatas, partList);
                            continue;
                        }
                    }

                    //d.税种是否存在、失效
                    boolean chinaAtionFlag = isChinaAtionFlag(taxationNumber);
                    // Rows for system 001 must use the category template and must not carry
                    // hwsentryentity. Any other system must not carry categoryentryentity, and its
                    // hwsentryentity rows go through the required-field and tax-type checks.
                    if (chinaAtionFlag) {
                        if (data.containsKey("hwsentryentity")) {
                            logger.log(index, ResManager.loadKDString("请选择主信息和税种信息模板进行引入数据。", "OrgTaxVerImportPlugin_30", "taxc-tctb-formplugin", new Object[0])).fail();
                            remove(billdatas, partList);
                            continue;
                        }
                    } else {
                        if (data.containsKey("categoryentryentity")) {
                            logger.log(index, ResManager.loadKDString("请选择主信息和税种信息（海外税）模板进行引入数据。", "OrgTaxVerImportPlugin_31", "taxc-tctb-formplugin", new Object[0])).fail();
                            remove(billdatas, partList);
                            continue;
                        }
                        // Declared outside the entry loop, but the loop breaks at the first entry
                        // with any missing field, so the logs only ever hold that one entry's
                        // missing fields.
                        List<ImportLogger.ImportLog> importLogList = new ArrayList<>();
                        JSONArray hwsEnrtys = data.getJSONArray("hwsentryentity");
                        // Maps each required hws field key to the label used in the error message;
                        // an entry whose key maps to null is reported with that label.
                        Map<String, String> hwsEntityFields = new TaxcMainConstant().getHwsEntityFields();
                        if (ObjectUtils.isNotEmpty(hwsEnrtys)) {
                            boolean isContinue = false;
                            for (int i = 0; i < hwsEnrtys.size(); i++) {
                                JSONObject hwsEntry = hwsEnrtys.getJSONObject(i);
                                for (Map.Entry<String, String> entry : hwsEntityFields.entrySet()) {
                                    if (null == hwsEntry.get(entry.getKey())) {
                                        ImportLogger.ImportLog importLog = new ImportLogger.ImportLog(String.format(ResManager.loadKDString("请填写：\"%s\"。", "OrgTaxVerImportPlugin_32", "taxc-tctb-formplugin", new Object[0]), entry.getValue()));
                                        importLogList.add(importLog);
                                    }
                                }
                                // All missing-field messages for the entry are logged together,
                                // then the row is removed and the entry loop stops so no later
                                // entry is checked.
                                if (ObjectUtils.isNotEmpty(importLogList)) {
                                    logger.logAll(index, importLogList).fail();
                                    remove(billdatas, partList);
                                    isContinue = true;
                                    break;
                                }
                                JSONObject hwstaxTypeJson = hwsEntry.getJSONObject("hwstaxtype");
                                String hwsTaxTypeNumber = hwstaxTypeJson.getString("number");
                                if (taxTypeNoExistList.contains(hwsTaxTypeNumber)) {
                                    logger.log(index, String.format(ResManager.loadKDString("税种编码%1$s不存在,请修改。", "OrgTaxVerImportPlugin_33", "taxc-tctb-formplugin", new Object[0]), hwsTaxTypeNumber)).fail();
                                    remove(billdatas, partList);
                                    isContinue = true;
                                    break;
                                }
                                if (taxTypeExpdateList.contains(hwsTaxTypeNumber)) {
                                    logger.log(index, String.format(ResManager.loadKDString("税种编码%1$s已失效,请修改。", "OrgTaxVerImportPlugin_34", "taxc-tctb-formplugin", new Object[0]), hwsTaxTypeNumber)).fail();
                                    remove(billdatas, partList);
                                    isContinue = true;
                                    break;
                                }
                                if (taxTypeDisableList.contains(hwsTaxTypeNumber)) {
                                    logger.log(index, String.format(ResManager.loadKDString("税种编码%1$s未启用,请修改。", "OrgTaxVerImportPlugin_35", "taxc-tctb-formplugin", new Object[0]), hwsTaxTypeNumber)).fail();
                                    remove(billdatas, partList);
                                    isContinue = true;
                                    break;
                                }
                                // Only enabled, in-date categories are in the map, so other
                                // categories skip this check. The stored system number is tested
                                // with String.contains against the row's system; for example,
                                // stored X and row X pass.
                                if (taxTypeTaxationmap.containsKey(hwsTaxTypeNumber) && !taxTypeTaxationmap.get(hwsTaxTypeNumber).contains(taxationNumber)) {
                                    logger.log(index, String.format(ResManager.loadKDString("税种编码%1$s未维护对应的税收制度%2$s。", "OrgTaxVerImportPlugin_36", "taxc-tctb-formplugin", new Object[0]), hwsTaxTypeNumber, taxationNumber)).fail();
                                    remove(billdatas, partList);
                                    isContinue = true;
                                    break;
                                }
                            }
                            // The break only leaves the entry loop, so this flag carries the
                            // rejection out to skip the rest of the row's checks.
                            if (isContinue) {
                                continue;
                            }
                        }
                    }
                    //g.纳税主体
                    if (orgMainExistTaxationMap.containsKey(orgNumber) && ObjectUtils.isNotEmpty(orgMainExistTaxationMap.get(orgNumber)) && ObjectUtils.isNotEmpty(orgMainExistTaxationMap.get(orgNumber).get(taxationNumber))) {
                        // The count comes from queryGather and covers batch rows plus, in new
                        // mode, stored tax-main records. For example, two batch rows for org A and
                        // system X both hold a count of 2, so both are rejected.
                        Integer count = orgMainExistTaxationMap.get(orgNumber).get(taxationNumber);
                        if (count > 1) {
                            logger.log(index, String.format(ResManager.loadKDString("税收制度编码%1$s只能维护一个纳税主体信息。", "OrgTaxVerImportPlugin_37", "taxc-tctb-formplugin", new Object[0]), taxationNumber)).fail();
                            remove(billdatas, partList);
                            continue;
                        }
                    }
                }
                // Runs for every row that survived the checks above, main info or not. All its
                // messages come back as one joined string, logged as a single failure.
                Optional<String> checkResult = checkFieldsBeforeSave(data, isMainInfo, cacheMap);
                if (checkResult.isPresent()) {
                    String result = checkResult.get();
                    logger.log(index, result).fail();
                    remove(billdatas, partList);
                }
            }
        }
    }

    /**
     * Collects newline-separated messages into one builder and returns them only if any were
     * added. For main-info rows, the required-field rules depend on the matching tax-org entry's
     * entry_istaxpayer flag; other rows are checked with false.
     */
    private Optional<String> checkFieldsBeforeSave(JSONObject data, boolean isMainInfo, Map<String, Object> cacheMap) {
        StringBuilder errors = new StringBuilder();
        if (isMainInfo) {
            // 按税务组织中该税制的是否纳税人标识校验必录字段
            String orgNumber = data.getJSONObject("orgid").getString("number");
            // The raw taxationsys value as a string is used only as a non-blank test before the
            // category inner-id check; the number comes from the object on the next line.
            String taxationsys = data.getString("taxationsys");
            String taxationNumber = data.getJSONObject("taxationsys").getString("number");
            QFilter orgF = new QFilter("number", "=", orgNumber);
            // The org id found by number is used directly as the bastax_taxorg id, so the tax-org
            // record is expected to share its organisation's id.
            DynamicObject[] orgObj = BusinessDataServiceHelper.load("bos_org", "id", new QFilter[]{orgF});
            if (EmptyCheckUtils.isNotEmpty(orgObj)) {
                Long orgid = orgObj[0].getLong("id");
                QFilter taxorgF = new QFilter("id", "=", orgid);
                // Unlike the bulk checks in queryGather, these loads run once per main-info row.
                DynamicObject[] taxorgs = BusinessDataServiceHelper.load("bastax_taxorg", BASTAX_TAXORG_FIELD, new QFilter[]{taxorgF});
                if (EmptyCheckUtils.isEmpty(taxorgs)) {
                    String message = ResManager.loadKDString("税务组织信息未生成，请先同步税务组织。", "OrgTaxVerImportPlugin_38", "taxc-tctb-formplugin", new Object[0]);
                    errors.append(message);
                } else {
                    // Picks the first tax-org entry whose system number equals the row's. If none
                    // matches, no field check runs at this point for the row.
                    Optional<DynamicObject> entry = taxorgs[0].getDynamicObjectCollection("entryentity").stream().filter(v -> taxationNumber.equals(v.getString("entry_taxationsys.number"))).findFirst();
                    if (entry.isPresent()) {
                        checkFields(data, entry.get().getBoolean("entry_istaxpayer"), errors, cacheMap);
                    }
                }
            } else {
                // When no bos_org record matches the number, checkFields still runs, with false as
                // its flag.
                checkFields(data, false, errors, cacheMap);
            }
            // 检查税种中内码是否存在
            if (StringUtil.isNotBlank(taxationsys)) {
                // The inner-id check applies only to system 001 rows that carry category entries
                // and whose org number matches a tax-main record, as tested by exist.
                boolean chinaAtionFlag = isChinaAtionFlag(taxationNumber);
                if (chinaAtionFlag) {
                    JSONArray categories = data.getJSONArray("categoryentryentity");
                    // exist runs a database query, so it is evaluated last, after the cheap null
                    // and size tests.
                    if (null != categories && categories.size() > 0 && exist(orgNumber)) {
                        checkInnerIdExist(errors, categories, orgNumber);
                    }
                }
            }
        } else {
            checkFields(data, false, errors, cacheMap);
        }
        return errors.length() > 0 ? Optional.of(errors.toString()) : Optional.empty();
    }

    /**
     * 引入保存时给每行数据设置isinitial
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Every row is flagged isinitial = true in its JSON before the base save; an empty or null
        // list goes straight to the base save unchanged.
        if (EmptyCheckUtils.isNotEmpty(rowdatas)) {
            for (ImportBillData importBillData : rowdatas) {
                JSONObject data = importBillData.getData();
                data.put("isinitial", Boolean.TRUE);
            }
            return super.save(rowdatas, logger);
        }
        return super.save(rowdatas, logger);
    }

    /**
     * True only for the exact number "001"; null or any other value gives false.
     */
    private boolean isChinaAtionFlag(String taxationNumber) {
        if (Objects.equals("001", taxationNumber)) {
            return true;
        }
        return false;
    }


    /**
     * Appends a single message at the first category entry whose id is empty, then returns, so
     * later entries are not examined.
     */
    private void checkInnerIdExist(StringBuilder errors, JSONArray categories, String orgNumber) {
        for (int i = 0; i < categories.size(); i++) {
            JSONObject info = categories.getJSONObject(i);
            if (StringUtil.isEmpty(info.getString("id"))) {
                String message = String.format(ResManager.loadKDString("组织编码：%s已存在，请填写完整相关联的税种内码", "OrgTaxVerImportPlugin_39", "taxc-tctb-formplugin", new Object[0]), orgNumber);
                errors.append(message).append("\n");
                return;
            }
        }
    }


    /**
     * The second parameter decides which rule set runs: the tax-payer rules check the mapped
     * fields and the registration type, and the other branch checks bank, investor and aptitude
     * entries. Messages are appended to the given builder, which is also returned.
     */
    public StringBuilder checkFields(JSONObject data, boolean isMainInfo, StringBuilder errors, Map<String, Object> cacheMap) {
        // 验证必录字段
        if (isMainInfo) {
            // 是否关联税务信息实体的字段
            Map<String, String> isEntityRelateFields = new TaxcMainConstant().getIsEntityRelateFields();
            // The tax-payer branch reads taxationsys without a null check; checkFieldsBeforeSave
            // reaches it only for main-info rows, where beforeSave has already required a
            // taxationsys object.
            String taxationNumber = data.getJSONObject("taxationsys").getString("number");
            String taxationName = data.getJSONObject("taxationsys").getString("name");
            for (Map.Entry<String, String> entry : isEntityRelateFields.entrySet()) {
                // For systems other than 001 the listed fields are optional. When registerplace is
                // false or empty, the registration time and both addresses are optional as well. For 001
                // every field in the map is required.
                if (!StringUtil.equalsIgnoreCase(taxationNumber, "001")) {
                    // The exempt list is rebuilt for every map entry. For example, with system X
                    // and registerplace not true, a missing registertime is skipped, but a missing
                    // field outside the seven listed is reported.
                    List<String> list = Lists.newArrayList("taxoffice", "accountingstandards", "registertype", "codeandname");
                    if (!Boolean.TRUE.equals(data.getBoolean("registerplace"))) {
                        list.add("registertime");
                        list.add("registeraddress");
                        list.add("actualaddress");
                    }
                    if (list.contains(entry.getKey())) {
                        continue;
                    }
                    if (null == data.get(entry.getKey())) {
                        String message = String.format(ResManager.loadKDString("请填写：\"%s\"。", "OrgTaxVerImportPlugin_32", "taxc-tctb-formplugin", new Object[0]), entry.getValue());
                        errors.append(message).append("\n");
                    }
                } else {
                    if (null == data.get(entry.getKey())) {
                        String message = String.format(ResManager.loadKDString("请填写：\"%s\"。", "OrgTaxVerImportPlugin_32", "taxc-tctb-formplugin", new Object[0]), entry.getValue());
                        errors.append(message).append("\n");
                    }
                }
            }
            //登记注册类型名称
            JSONObject registertype = data.getJSONObject("registertype");
            // A given registration type must be one of the types stored for the row's taxation
            // system. The message shows the system and type names, not their numbers.
            if (ObjectUtils.isNotEmpty(registertype)) {
                String registertypeNumber = registertype.getString("number");
                String registertypeName = registertype.getString("name");
                QFilter taxationsysF = new QFilter("taxationsys.number", "=", taxationNumber);
                // Loads every registration type of the system, whether enabled or not, and
                // compares numbers only.
                DynamicObject[] registerTypes = BusinessDataServiceHelper.load("tax_info_registertype", "id,number,name,enable,taxationsys", new QFilter[]{taxationsysF});
                List<String> registNumberList = Arrays.stream(registerTypes).map(type -> type.getString("number")).collect(Collectors.toList());
                if (!registNumberList.contains(registertypeNumber)) {
                    String message = String.format(ResManager.loadKDString("税收制度%1$s，不存在登记注册类型%2$s，请重新输入。", "OrgTaxVerImportPlugin_40", "taxc-tctb-formplugin", new Object[0]), taxationName, registertypeName);
                    errors.append(message).append("\n");
                }
            }
        } else {
            // taxationNumber stays the empty string when the row has no taxationsys object. In
            // that case the system-match test in checkHwsQualEntityFields never fires, because
            // every string contains the empty string.
            String taxationNumber = "";
            if (data.getJSONObject("taxationsys") != null) {
                taxationNumber = data.getJSONObject("taxationsys").getString("number");
            }
            //银行账户信息
            JSONArray bankInfos = data.getJSONArray("entryentity");
            // A bank entry with no taxacct value is set to false in the JSON, so the saved data
            // also carries false. Entries with taxacct false skip only the tripleaggrement field;
            // every other mapped field is required in both cases.
            if (null != bankInfos) {
                int count = 0;
                Map<String, String> bankInfoFields = new TaxcMainConstant().getBankInfoFields();
                for (int i = 0; i < bankInfos.size(); i++) {
                    JSONObject info = bankInfos.getJSONObject(i);
                    if (Objects.isNull(info.get("taxacct"))) {
                        info.put("taxacct", false);
                    }
                    Boolean taxacctFlag = (Boolean) info.get("taxacct");
                    if (taxacctFlag) {
                        count++;
                    }
                    for (Map.Entry<String, String> entry : bankInfoFields.entrySet()) {
                        if (!taxacctFlag) {
                            if ("tripleaggrement".equals(entry.getKey())) {
                                continue;
                            }
                            if (null == info.get(entry.getKey())) {
                                String message = String.format(ResManager.loadKDString("请填写：\"%s\"。", "OrgTaxVerImportPlugin_32", "taxc-tctb-formplugin", new Object[0]), entry.getValue());
                                errors.append(message).append("\n");
                            }
                        } else {
                            if (null == info.get(entry.getKey())) {
                                String message = String.format(ResManager.loadKDString("请填写：\"%s\"。", "OrgTaxVerImportPlugin_32", "taxc-tctb-formplugin", new Object[0]), entry.getValue());
                                errors.append(message).append("\n");
                            }
                        }
                    }
                }
            }
            //投资方
            JSONArray shareHolders = data.getJSONArray("entryentity1");
            // Every investor entry must have every mapped field. A message is added for each
            // missing field of each entry, so two entries missing one field give two messages.
            Map<String, String> shareHolderFields = new TaxcMainConstant().getShareHolderFields();
            if (null != shareHolders) {
                for (int i = 0; i < shareHolders.size(); i++) {
                    for (Map.Entry<String, String> entry : shareHolderFields.entrySet()) {
                        JSONObject holder = shareHolders.getJSONObject(i);
                        if (null == holder.get(entry.getKey())) {
                            String message = String.format(ResManager.loadKDString("请填写：\"%s\"。", "OrgTaxVerImportPlugin_32", "taxc-tctb-formplugin", new Object[0]), entry.getValue());
                            errors.append(message).append("\n");
                        }
                    }
                }
            }
            //适用税种、资质 校验
            checkHwsQualEntityFields(data, errors, cacheMap, taxationNumber);
        }
        return errors;
    }

    /**
     * 资质、适用税种校验
     */
    private static void checkHwsQualEntityFields(JSONObject data, StringBuilder errors, Map<String, Object> cacheMap, String taxationNumber) {
        // Only the results gathered by queryGather are used, with no further queries. Each
        // aptitude entry can add several messages, and all of them are kept rather than stopping
        // at the first.
        JSONArray hwsqualentry = data.getJSONArray("hwsqualentry");
        if (null != hwsqualentry) {
            List<String> taxTypeDisableList = (List<String>) cacheMap.get("taxTypeDisableList");
            List<String> taxTypeExpdateList = (List<String>) cacheMap.get("taxTypeExpdateList");
            List<String> taxTypeNoExistList = (List<String>) cacheMap.get("taxTypeNoExistList");
            Map<String, String> taxTypeTaxationmap = (Map<String, String>) cacheMap.get("taxTypeTaxationmap");
            List<String> taxaptitudesNoExistList = (List<String>) cacheMap.get("taxaptitudesNoExistList");
            List<String> taxaptitudesDisableList = (List<String>) cacheMap.get("taxaptitudesDisableList");
            for (int i = 0; i < hwsqualentry.size(); i++) {
                JSONObject hwsqual = hwsqualentry.getJSONObject(i);
                JSONObject taxaptitudesJson = hwsqual.getJSONObject("taxaptitudes");
                // An entry without a taxaptitudes object is checked as an empty number, matching
                // the empty string that queryGather added to its set for the same entry.
                String taxaptitudesNumber = ObjectUtils.isNotEmpty(taxaptitudesJson) ? taxaptitudesJson.getString("number") : "";
                if (taxaptitudesNoExistList.contains(taxaptitudesNumber)) {
                    String message = String.format(ResManager.loadKDString("资质名称%1$s不存在,请修改。", "OrgTaxVerImportPlugin_47", "taxc-tctb-formplugin", new Object[0]), taxaptitudesNumber);
                    errors.append(message).append("\n");
                }
                if (taxaptitudesDisableList.contains(taxaptitudesNumber)) {
                    String message = String.format(ResManager.loadKDString("资质名称%1$s未启用,请修改。", "OrgTaxVerImportPlugin_48", "taxc-tctb-formplugin", new Object[0]), taxaptitudesNumber);
                    errors.append(message).append("\n");
                }
                JSONObject applytaxtypeJson = hwsqual.getJSONObject("applytaxtype");
                if (applytaxtypeJson != null) {
                    String taxTypeNumberStr = applytaxtypeJson.getString("number");
                    // Blank parts of the comma list are ignored. Failing numbers are grouped per
                    // kind and joined with commas; for example, "A,B,C" with B and C disabled
                    // gives one message listing "B,C".
                    String[] taxTypeNumbers = taxTypeNumberStr.split(",");
                    String notExistTaxTypeNumbers = Arrays.stream(taxTypeNumbers).filter(v -> StringUtil.isNotBlank(v) && taxTypeNoExistList.contains(v)).collect(Collectors.joining(","));
                    String notDisableTaxTypeNumbers = Arrays.stream(taxTypeNumbers).filter(v -> StringUtil.isNotBlank(v) && taxTypeDisableList.contains(v)).collect(Collectors.joining(","));
                    String expdateTaxTypeNumbers = Arrays.stream(taxTypeNumbers).filter(v -> StringUtil.isNotBlank(v) && taxTypeExpdateList.contains(v)).collect(Collectors.joining(","));
                    // Only enabled, in-date categories are in taxTypeTaxationmap, so only those
                    // can fail this check. The test is String.contains on the stored system
                    // number.
                    String notContainTaxTypeNumbers = Arrays.stream(taxTypeNumbers).filter(v -> StringUtil.isNotBlank(v) && taxTypeTaxationmap.containsKey(v) && !taxTypeTaxationmap.get(v).contains(taxationNumber)).collect(Collectors.joining(","));
                    if (StringUtil.isNotBlank(notExistTaxTypeNumbers)) {
                        String message = String.format(ResManager.loadKDString("税种编码%1$s不存在,请修改。", "OrgTaxVerImportPlugin_33", "taxc-tctb-formplugin", new Object[0]), notExistTaxTypeNumbers);
                        errors.append(message).append("\n");
                    }
                    if (StringUtil.isNotBlank(notDisableTaxTypeNumbers)) {
                        String message = String.format(ResManager.loadKDString("税种编码%1$s未启用,请修改。", "OrgTaxVerImportPlugin_35", "taxc-tctb-formplugin", new Object[0]), notDisableTaxTypeNumbers);
                        errors.append(message).append("\n");
                    }
                    if (StringUtil.isNotBlank(expdateTaxTypeNumbers)) {
                        String message = String.format(ResManager.loadKDString("税种编码%1$s已失效,请修改。", "OrgTaxVerImportPlugin_34", "taxc-tctb-formplugin", new Object[0]), expdateTaxTypeNumbers);
                        errors.append(message).append("\n");
                    }
                    if (StringUtil.isNotBlank(notContainTaxTypeNumbers)) {
                        String message = String.format(ResManager.loadKDString("税种编码%1$s未维护对应的税收制度%2$s。", "OrgTaxVerImportPlugin_36", "taxc-tctb-formplugin", new Object[0]), notContainTaxTypeNumbers, taxationNumber);
                        errors.append(message).append("\n");
                    }

                }
            }
        }
    }

    /**
     * Looks for any tctb_tax_main record whose number field equals the given organisation number,
     * and returns true when one is found.
     */
    private boolean exist(String orgNumber) {
        QFilter orgF = new QFilter("number", "=", orgNumber);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tctb_tax_main", "id", new QFilter[]{orgF});
        return null != dynamicObject;
    }

}
