/*
 * Collects the checks and derived fields that the taxpayer main record needs on save and submit.
 * Single-record checks load what they need themselves and return an Optional error text, where
 * empty means passed. Batch checks read a map built once by batchFetchValidateData. Its others()
 * view joins the batch's other records with the saved records not in the batch. This way each
 * record is compared against both, without meeting itself or a stored copy of a batch member.
 * validateBillstatus gates operations by bill status. The update methods fill fields in place and
 * leave the save to the caller.
 */
package kd.taxc.tctb.business.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.common.constant.OrgConstant;

/**
 * 纳税主体信息工具：组织信息、状态、保存与提交的校验和派生字段
 */
public class TaxInfoUtil {
    /**
     * Resource project under which every error text here is loaded.
     */
    private static final String RES = "taxc-tctb-business";
    /** The root org, where the app's tenant-wide parameters are kept. */
    private static final long ROOT_ORG = 100000L;
    /** The app parameter that opens the overseas taxation systems. */
    private static final String HWS_ISOPEN = "hwsisopen";
    /**
     * Value of the enable field that marks a tax org or an administrative division as in effect.
     */
    private static final String ENABLED = "1";
    /**
     * Keys of the map built by batchFetchValidateData and read by the batch checks.
     */
    private static final String SAVED_MAINS = "savedMains";
    private static final String BATCH_MAINS = "batchMains";
    private static final String SYS_COUNTRY = "taxationSysCountry";
    private static final String ADDRESS_COUNTRY = "addressCountry";
    /** The operations each bill status allows: A saved, B submitted, C audited. */
    private static final Map<String, List<String>> STATUS_OPERATIONS = new HashMap<>();

    static {
        // A saved bill may be saved again, submitted or deleted. A submitted bill may only be
        // unsubmitted or audited. An audited bill may only be unaudited.
        STATUS_OPERATIONS.put("A", Arrays.asList("save", "submit", "delete"));
        STATUS_OPERATIONS.put("B", Arrays.asList("unsubmit", "audit"));
        STATUS_OPERATIONS.put("C", Collections.singletonList("unaudit"));
    }

    /**
     * The listed fields of the org (bos_org) as text: dates as yyyy-MM-dd, references as their id, an
     * empty value as "". An empty map when the org does not exist.
     */
    public static Map<String, String> getInfoByOrgIdFromErp(String orgId, String[] fields) {
        Map<String, String> info = new HashMap<>();
        // Only the listed fields are loaded. orgId must parse as a long, or NumberFormatException
        // is thrown.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", String.join(",", fields),
                new QFilter[]{new QFilter("id", "=", Long.parseLong(orgId))});
        if (org != null) {
            for (String field : fields) {
                Object value = org.get(field);
                // A null field becomes "" rather than being left out, so every requested key is
                // present whenever the org exists.
                info.put(field, value == null ? "" : value instanceof Date ? DateUtils.format((Date) value) : org.getString(field));
            }
        }
        return info;
    }

    /** Whether the overseas taxation systems are opened (app parameter hwsisopen of tctb at the root org). */
    public static boolean validateHwsIsopen() {
        AppParam param = new AppParam();
        param.setAppId("tctb");
        param.setOrgId(ROOT_ORG);
        // The cached value is turned into text and parsed, so only "true" (any case) opens the
        // systems. A missing key becomes "null" and gives false.
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.loadAppParameterFromCache(param).get(HWS_ISOPEN)));
    }

    /** The error text when the bill status (A, B, C) does not allow the operation; "" when it does. */
    public static String validateBillstatus(String opKey, String billStatus) {
        // An unknown or null status maps to an empty list, so it allows nothing. For example,
        // status B with opKey save returns the error text.
        if (STATUS_OPERATIONS.getOrDefault(billStatus, Collections.emptyList()).contains(opKey)) {
            return "";
        }
        return String.format(ResManager.loadKDString("纳税主体信息的单据状态为%1$s，不能执行%2$s操作。", "TaxInfoUtil_0", RES), billStatus, opKey);
    }

    /**
     * What the batch checks read, fetched once: the saved records of the batch's orgs and of their bank
     * accounts, the batch itself, and the countries of the taxation systems and registered addresses.
     */
    public static Map<String, Object> batchFetchValidateData(List<DynamicObject> taxMains) {
        // The batch's org ids and non-blank bank accounts decide which saved records are loaded,
        // because the uniqueness checks compare only against those.
        Set<Long> orgIds = taxMains.stream().map(m -> m.getLong("orgid.id")).collect(Collectors.toSet());
        Set<String> accounts = new HashSet<>();
        taxMains.forEach(m -> m.getDynamicObjectCollection("entryentity").stream().map(b -> b.getString("bankaccount"))
                .filter(StringUtil::isNotBlank).forEach(accounts::add));
        // The two conditions are OR-ed. A saved record of another org is still loaded when it
        // holds one of the batch's accounts, and volidateBankInfoOrggam needs that record.
        QFilter saved = new QFilter("orgid", "in", orgIds).or(new QFilter("entryentity.bankaccount", "in", accounts));
        Map<String, Object> data = new HashMap<>();
        data.put(SAVED_MAINS, Arrays.asList(BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME,
                "id,orgid,taxationsys,registerplace,entryentity.bankaccount", new QFilter[]{saved})));
        // The batch itself is kept so that others() can drop the record being checked, by
        // identity, and drop the stored copies of batch records.
        data.put(BATCH_MAINS, taxMains);
        // Both maps go from an id to a country id: the first is keyed by taxation system, the
        // second by registered address.
        data.put(SYS_COUNTRY, countries("bd_taxationsys", "countryid", taxMains, "taxationsys.id"));
        data.put(ADDRESS_COUNTRY, countries("bd_admindivision", "country", taxMains, "registeraddress.id"));
        return data;
    }

    /**
     * Loads the rows whose ids the batch references at idPath, and maps each row's id to the id of
     * its country reference.
     */
    private static Map<Long, Long> countries(String entity, String countryField, List<DynamicObject> taxMains, String idPath) {
        Set<Long> ids = taxMains.stream().map(m -> m.getLong(idPath)).collect(Collectors.toSet());
        return Arrays.stream(BusinessDataServiceHelper.load(entity, "id," + countryField, new QFilter[]{new QFilter("id", "in", ids)}))
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getLong(countryField + ".id")));
    }

    /** The tax org of the record must be in effect (enabled). */
    public static Optional<String> checkTaxOrgVolid(DynamicObject taxMain) {
        // The tax org is looked up by the record's org id. A missing tax org and a disabled one
        // give the same error.
        DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "id,enable",
                new QFilter[]{new QFilter("id", "=", taxMain.getLong("orgid.id"))});
        if (taxOrg != null && ENABLED.equals(taxOrg.getString("enable"))) {
            return Optional.empty();
        }
        return Optional.of(String.format(ResManager.loadKDString("组织编码：%1$s 的税务组织未生效。", "TaxInfoUtil_1", RES), taxMain.getString("orgid.number")));
    }

    /** Outside the China taxation system the finance tax period must be filled. */
    public static Optional<String> validateFinancetaxperiodMustInput(DynamicObject taxMain) {
        long sys = taxMain.getLong("taxationsys.id");
        // An unset system (id 0) and the China system skip the check. For example, a record under
        // another system with a blank financetaxperiod fails.
        if (sys != 0 && sys != OrgConstant.TAX_CHINA && StringUtil.isBlank(taxMain.getString("financetaxperiod"))) {
            return Optional.of(ResManager.loadKDString("请填写财务税期。", "TaxInfoUtil_2", RES));
        }
        return Optional.empty();
    }

    /** Under the China taxation system the registered address (a division of the country) must be in effect. */
    public static Optional<String> validateRegisterAdressForzzs(DynamicObject taxMain) {
        DynamicObject address = taxMain.getDynamicObject("registeraddress");
        // Only China-system records with an address are checked. The division is reloaded so its
        // current enable flag is read.
        if (taxMain.getLong("taxationsys.id") != OrgConstant.TAX_CHINA || address == null) {
            return Optional.empty();
        }
        DynamicObject division = BusinessDataServiceHelper.loadSingle("bd_admindivision", "id,name,enable",
                new QFilter[]{new QFilter("id", "=", address.getPkValue())});
        if (division != null && ENABLED.equals(division.getString("enable"))) {
            return Optional.empty();
        }
        // The error names the address as held on the record, because the reloaded division may be
        // missing.
        return Optional.of(String.format(ResManager.loadKDString("注册地址%1$s已失效，请重新选择。", "TaxInfoUtil_3", RES), address.getString("name")));
    }

    /** The place of registration (registerplace) is unique per org: one record of its orgs at most has it. */
    public static Optional<String> validateRegisterPlaceUnique(DynamicObject taxMain, Map<String, Object> cacheData) {
        // Only a record marked as the place of registration can conflict. The first other record
        // of the same org that is also marked gives the error, which names that record's system.
        if (!taxMain.getBoolean("registerplace")) {
            return Optional.empty();
        }
        return others(taxMain, cacheData).stream()
                .filter(o -> o.getLong("orgid.id") == taxMain.getLong("orgid.id") && o.getBoolean("registerplace")).findFirst()
                .map(o -> String.format(ResManager.loadKDString("组织编码：%1$s 已在税收制度%2$s下设为注册地，经济区域不可重复。", "TaxInfoUtil_4", RES),
                        taxMain.getString("orgid.number"), o.getString("taxationsys.name")));
    }

    /** The taxation system (tax jurisdiction) is unique per org: no other record of the org has it. */
    public static Optional<String> validateTaxJurisdictionUnique(DynamicObject taxMain, Map<String, Object> cacheData) {
        // Any other record of the same org under the same system conflicts, whether it is in the
        // batch or saved. The record's own stored copy is excluded by others().
        return others(taxMain, cacheData).stream()
                .filter(o -> o.getLong("orgid.id") == taxMain.getLong("orgid.id") && o.getLong("taxationsys.id") == taxMain.getLong("taxationsys.id"))
                .findFirst()
                .map(o -> String.format(ResManager.loadKDString("组织编码：%1$s 在税收制度%2$s下已有纳税主体信息，税收管辖区不可重复。", "TaxInfoUtil_5", RES),
                        taxMain.getString("orgid.number"), taxMain.getString("taxationsys.name")));
    }

    /** A record registered in its taxation system's country has its registered address in that country. */
    @SuppressWarnings("unchecked")
    public static Optional<String> validateRegisterAddressCountry(DynamicObject taxMain, Map<String, Object> cacheData) {
        // Checked only for the place of registration.
        if (!taxMain.getBoolean("registerplace")) {
            return Optional.empty();
        }
        Long sysCountry = ((Map<Long, Long>) cacheData.get(SYS_COUNTRY)).get(taxMain.getLong("taxationsys.id"));
        Long addressCountry = ((Map<Long, Long>) cacheData.get(ADDRESS_COUNTRY)).get(taxMain.getLong("registeraddress.id"));
        // When either country is not in the prefetched maps, the check passes. For example, system
        // country 5 with address country 5 passes, while 5 with 7 fails.
        if (sysCountry == null || addressCountry == null || sysCountry.equals(addressCountry)) {
            return Optional.empty();
        }
        return Optional.of(ResManager.loadKDString("注册地址的国家或地区与税收制度的国家或地区不一致。", "TaxInfoUtil_6", RES));
    }

    /** A registered capital needs its currency. */
    public static Optional<String> validateRegisteredCurrencyMustInput(DynamicObject taxMain) {
        // compareTo is used so that 0.00 counts as zero. Any nonzero capital without a currency
        // fails.
        if (taxMain.getBigDecimal("registeredcapital").compareTo(BigDecimal.ZERO) != 0 && taxMain.getDynamicObject("registeredcurrency") == null) {
            return Optional.of(ResManager.loadKDString("请填写注册币种。", "TaxInfoUtil_7", RES));
        }
        return Optional.empty();
    }

    /** A bank account appears once in the record's bank rows and belongs to no other org's record. */
    public static Optional<String> volidateBankInfoOrggam(DynamicObject taxMain, Map<String, Object> cacheData) {
        // Holds the accounts met so far in this record. A repeat inside the record is reported
        // before any cross-org check runs.
        Set<String> seen = new LinkedHashSet<>();
        for (DynamicObject bank : taxMain.getDynamicObjectCollection("entryentity")) {
            String account = bank.getString("bankaccount");
            if (StringUtil.isBlank(account)) {
                continue;
            }
            if (!seen.add(account)) {
                return Optional.of(String.format(ResManager.loadKDString("银行账号%1$s重复。", "TaxInfoUtil_8", RES), account));
            }
            // An account shared with a record of the same org is allowed. Only a record of another
            // org, in the batch or saved, gives the error.
            for (DynamicObject other : others(taxMain, cacheData)) {
                if (other.getLong("orgid.id") != taxMain.getLong("orgid.id") && other.getDynamicObjectCollection("entryentity").stream()
                        .anyMatch(b -> account.equals(b.getString("bankaccount")))) {
                    return Optional.of(String.format(ResManager.loadKDString("银行账号%1$s已被组织%2$s使用。", "TaxInfoUtil_9", RES),
                            account, other.getString("orgid.number")));
                }
            }
        }
        return Optional.empty();
    }

    /** The other records of the batch, and the saved records not in the batch, from batchFetchValidateData. */
    @SuppressWarnings("unchecked")
    private static List<DynamicObject> others(DynamicObject taxMain, Map<String, Object> cacheData) {
        List<DynamicObject> batch = (List<DynamicObject>) cacheData.get(BATCH_MAINS);
        // Saved rows whose id is in the batch are dropped, because the batch holds their current
        // state. The checked record is dropped by reference (!=), not by id.
        Set<Long> batchIds = batch.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> others = new ArrayList<>();
        batch.stream().filter(m -> m != taxMain).forEach(others::add);
        ((List<DynamicObject>) cacheData.get(SAVED_MAINS)).stream().filter(m -> !batchIds.contains(m.getLong("id"))).forEach(others::add);
        return others;
    }

    /**
     * The fields a record takes from its tax org: the unified social credit codes (comma-joined) and the
     * first taxpayer number, from the header under the China taxation system, else from the tax org's
     * rows of the record's system.
     */
    public static void updateTaxMainTaxOrgEntryFields(DynamicObject[] taxMains) {
        // Loads each record's tax org separately by org id. A record without a tax org or without
        // a system is left unchanged.
        for (DynamicObject taxMain : taxMains) {
            DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "id,taxpayer,unifiedsocialcode,entryentity",
                    new QFilter[]{new QFilter("id", "=", taxMain.getLong("orgid.id"))});
            long sys = taxMain.getLong("taxationsys.id");
            if (taxOrg == null || sys == 0) {
                continue;
            }
            // Under the China system, the tax org header values are copied as they are.
            if (sys == OrgConstant.TAX_CHINA) {
                taxMain.set("unifiedsocialcode2", taxOrg.getString("unifiedsocialcode"));
                taxMain.set("taxpayer2", taxOrg.getString("taxpayer"));
                continue;
            }
            // Other systems use only the tax org rows of the record's system. The codes of all
            // matching rows are joined in row order, while the taxpayer is the first non-blank one
            // or "". For example, rows with codes A and B give "A,B".
            List<DynamicObject> rows = taxOrg.getDynamicObjectCollection("entryentity").stream()
                    .filter(e -> e.getLong("entry_taxationsys.id") == sys).collect(Collectors.toList());
            taxMain.set("unifiedsocialcode2", rows.stream().map(e -> e.getString("entry_unifiedsocialcode")).collect(Collectors.joining(",")));
            taxMain.set("taxpayer2", rows.stream().map(e -> e.getString("entry_taxpayer")).filter(StringUtil::isNotBlank).findFirst().orElse(""));
        }
    }

    /** A corporate income tax card with no resident type takes the default, a resident enterprise (jmqy). */
    public static void updateResidenttypeFields(DynamicObject[] taxMains) {
        for (DynamicObject taxMain : taxMains) {
            for (DynamicObject card : taxMain.getDynamicObjectCollection("categoryentryentity")) {
                // Only qysds cards with a blank residenttype are changed. A value already set
                // stays.
                if ("qysds".equals(card.getString("taxtype")) && StringUtil.isBlank(card.getString("residenttype"))) {
                    card.set("residenttype", "jmqy");
                }
            }
        }
    }
}
