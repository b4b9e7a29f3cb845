/*
 * Combines license service answers with stored tax number licenses to sync, count and check
 * licenses. Purchased quantities and feature checks come from LicenseServer, while authorized
 * counts come from current-version licenses with status B. syncData creates missing unauthorized
 * licenses. Each check returns an Optional message that is empty when the action may go ahead.
 * createTaxcLicenseTable builds per-taxation-system counts, which checkGlobalSuiteLimit and
 * checkLicenseEnoughIncludeGlobalSuite then read from the same table.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.LicenseServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseDefineService.txLicenseEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 税务云许可：许可版本、税号许可的同步、购买与授权数量、申请授权或注销前的校验。
 * 购买数量、特性、产品信息都以许可服务的答复为准。
 */
public class TaxcLicenseBusiness {

    /** 税号许可分组：每个税务组织在每个税制下一个税号许可 */
    public static final String TAX_NUMBER_GROUP = "38";
    /**
     * Licenses are counted, synced and checked only for this version, so rows with any other ver
     * are ignored throughout.
     */
    private static final String LICENSE_VERSION = "2.0";
    private static final String SYSTEM = "taxc-tctb-business";
    /**
     * Field name of the license group, also used as the table key holding the group id.
     */
    private static final String GROUP = "group";
    /**
     * Keys of one row of the table built by createTaxcLicenseTable.
     */
    private static final String PURCHASE = "purchase";
    private static final String USED = "used";
    private static final String AUTHORIZED = "authorized";
    private static final String FREE = "free";
    private static final String OVERSEAS = "overseas";

    private TaxcLicenseBusiness() {
    }

    /**
     * 当前许可版本，税号许可的 ver 与之相同才有效
     */
    public static String getLicenseVersion() {
        return LICENSE_VERSION;
    }

    /**
     * 报价模式：许可模式为3或4时按套餐报价
     */
    public static boolean isQuotationMode() {
        int modelType = TaxcLicensePurchaseService.getModelType();
        return modelType == 3 || modelType == 4;
    }

    /**
     * @return 已购买的许可分组：分组id -> 购买数量
     */
    public static Map<String, String> getAppPurchaseQuantity() {
        return LicenseServer.getPurchasedGroups();
    }

    public static int getLicensePurchaseQuantity(String groupId) {
        String quantity = getAppPurchaseQuantity().get(groupId);
        // A group not purchased, or with a blank quantity, counts as zero; any other non-numeric
        // text makes parseInt throw NumberFormatException.
        return StringUtils.isBlank(quantity) ? 0 : Integer.parseInt(quantity.trim());
    }

    /**
     * @return 当前版本下分组内已授权的税号许可数
     */
    public static int getLicenseEmpowerQuantity(String groupId) {
        // Counts the rows, so the group id text must parse as a long.
        return queryAuthorized(Long.parseLong(groupId)).size();
    }

    private static DynamicObjectCollection queryAuthorized(long groupId) {
        // Authorized means status B, within this group and version only.
        return QueryServiceHelper.query(TaxcLicenseService.LICENSE_FROM, "id,taxsys.id", new QFilter[]{
                new QFilter(GROUP, "=", groupId), new QFilter("ver", "=", LICENSE_VERSION), new QFilter("licensestatus", "=", "B")});
    }

    /**
     * @param nodeId 特性所在的许可分组id
     * @return 该分组的特性是否已获许可
     */
    public static boolean isFeaturesPurchaseQuantityByNodeId(String nodeId) {
        // True when any feature registered under the node id has a license; an id no feature uses
        // gives false.
        return Stream.of(txLicenseEnum.values()).filter(f -> f.getId().equals(nodeId))
                .anyMatch(f -> checkTxftPerformGroup(f.getMk()).getHasLicense());
    }

    /**
     * 向许可服务校验特性模块的许可
     */
    public static LicenseCheckResult checkTxftPerformGroup(String mk) {
        return LicenseServer.checkGroup(mk);
    }

    public static DynamicObject queryTaxLicenseGroupById(Long groupId) {
        return TaxcLicenseService.queryTaxLicenseGroupById(groupId);
    }

    public static DynamicObject[] queryTaxLicenseByIds(List<Long> ids) {
        return TaxcLicenseService.queryTaxLicenseByIds(ids);
    }

    /**
     * 同步税号许可。税号许可分组下，为每个税务组织补建当前版本的未授权许可：中国大陆税制用表头税号，
     * 其他税制用分录税号；已有的许可不改。其他分组的许可不由税务组织生成，无需同步。
     */
    public static void syncData(String groupId) {
        // Only the tax number group gets a license per tax org and taxation system; any other
        // group returns without work.
        if (!TAX_NUMBER_GROUP.equals(groupId)) {
            return;
        }
        Set<String> existing = new HashSet<>();
        // Existing licenses of this version are keyed as org id|taxsys id whatever their status,
        // so authorized or cancelled ones are not created again.
        for (DynamicObject row : QueryServiceHelper.query(TaxcLicenseService.LICENSE_FROM, "orgid.id,taxsys.id", new QFilter[]{
                new QFilter(GROUP, "=", Long.parseLong(TAX_NUMBER_GROUP)), new QFilter("ver", "=", LICENSE_VERSION)})) {
            existing.add(row.getLong("orgid.id") + "|" + row.getLong("taxsys.id"));
        }
        List<DynamicObject> created = new ArrayList<>();
        // All tax orgs are loaded; one with no org is skipped.
        for (DynamicObject taxOrg : BusinessDataServiceHelper.load("bastax_taxorg", "id,org,unifiedsocialcode,entryentity", null)) {
            long orgId = taxOrg.getLong("org.id");
            if (orgId == 0L) {
                continue;
            }
            // The header code goes to the China taxation system, and each entry naming a taxation
            // system gets its own code.
            addIfMissing(existing, created, orgId, AccrualConstant.TAXSYSTEM_CHINA, taxOrg.getString("unifiedsocialcode"));
            for (DynamicObject entry : taxOrg.getDynamicObjectCollection("entryentity")) {
                long taxsysId = entry.getLong("entry_taxationsys.id");
                if (taxsysId != 0L) {
                    // If an entry names the China system again, the header already took that key,
                    // so the entry is skipped.
                    addIfMissing(existing, created, orgId, taxsysId, entry.getString("entry_unifiedsocialcode"));
                }
            }
        }
        // Nothing is saved when every pair already had a license.
        if (!created.isEmpty()) {
            SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        }
    }

    private static void addIfMissing(Set<String> existing, List<DynamicObject> created, long orgId, long taxsysId, String code) {
        // Set.add returns false for a key already present, which both skips existing licenses and
        // stops duplicates within one run.
        if (!existing.add(orgId + "|" + taxsysId)) {
            return;
        }
        DynamicObject license = BusinessDataServiceHelper.newDynamicObject(TaxcLicenseService.LICENSE_FROM);
        license.set("orgid", orgId);
        license.set("taxsys", taxsysId);
        license.set("unifiedsocialcode", code);
        // New licenses start with status A, so they are not counted as authorized.
        license.set("licensestatus", "A");
        license.set("ver", LICENSE_VERSION);
        license.set(GROUP, Long.parseLong(TAX_NUMBER_GROUP));
        created.add(license);
    }

    /**
     * 同一税号只能属于一个企业：所选税号在当前版本未注销的许可中属于不同组织时，返回提示
     */
    public static Optional<String> checkUnifiedsocialcode(DynamicObject[] licenses) {
        // Blank codes are left out; with none left, the check passes without a query.
        Set<String> codes = Stream.of(licenses).map(l -> l.getString("unifiedsocialcode"))
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        if (codes.isEmpty()) {
            return Optional.empty();
        }
        // Gathers the orgs holding each code among all non-cancelled licenses of this version,
        // including licenses outside the selection.
        Map<String, Set<Long>> orgsByCode = QueryServiceHelper.query(TaxcLicenseService.LICENSE_FROM, "unifiedsocialcode,orgid.id",
                new QFilter[]{new QFilter("unifiedsocialcode", "in", codes), new QFilter("ver", "=", LICENSE_VERSION),
                        new QFilter("licensestatus", "!=", "C")}).stream()
                .collect(Collectors.groupingBy(r -> r.getString("unifiedsocialcode"),
                        Collectors.mapping(r -> r.getLong("orgid.id"), Collectors.toSet())));
        // A code held by two or more orgs is reported, and the TreeSet sorts the codes. For
        // example, a code under orgs 1 and 2 is reported, while a code held twice by org 1 is not.
        Set<String> shared = orgsByCode.entrySet().stream().filter(e -> e.getValue().size() > 1).map(Map.Entry::getKey)
                .collect(Collectors.toCollection(TreeSet::new));
        if (shared.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(String.format(ResManager.loadKDString("税号“%s”属于不同的企业，请检查税号后重新选择。",
                "TaxcLicenseBusiness_0", SYSTEM), String.join("、", shared)));
    }

    /**
     * 所选税号许可已在暂存或已提交的许可申请单中时，返回提示
     */
    public static Optional<String> checkOnTheWay(List<Long> ids) {
        // Bills in status A or B whose entries reference any selected license count as pending;
        // each code is listed once.
        DynamicObjectCollection rows = QueryServiceHelper.query(TaxcLicenseApplyService.LICENSE_APPLY, "entryentity.unifiedsocialcode",
                new QFilter[]{new QFilter("entryentity.licenseid", "in", ids), new QFilter("billstatus", "in", Arrays.asList("A", "B"))});
        if (rows.isEmpty()) {
            return Optional.empty();
        }
        String codes = rows.stream().map(r -> r.getString("entryentity.unifiedsocialcode")).distinct().collect(Collectors.joining("、"));
        return Optional.of(String.format(ResManager.loadKDString("税号“%s”已有受理中的许可申请，请处理完成后再申请。",
                "TaxcLicenseBusiness_1", SYSTEM), codes));
    }

    /**
     * 授权后的已授权数不能超过购买数量；分组未获许可时返回许可服务的答复
     */
    public static Optional<String> checkLicenseEnough(long groupId, int applyCount, int cancelCount) {
        // A refusal from the license service is returned as it is, before any counting.
        Optional<String> refused = refusal(String.valueOf(groupId));
        if (refused.isPresent()) {
            return refused;
        }
        // Example: 10 bought and 7 authorized leave 3. Applying 5 and cancelling 1 nets 4, which
        // exceeds 3, so the message is returned.
        int left = getLicensePurchaseQuantity(String.valueOf(groupId)) - getLicenseEmpowerQuantity(String.valueOf(groupId));
        return applyCount - cancelCount > left ? Optional.of(notEnough(left, applyCount, cancelCount)) : Optional.empty();
    }

    /**
     * 境外税制是否尚未发布（没有启用的税种）：为true时不能申请
     */
    public static boolean checkOverseasTaxStateIsRelease(Long taxsysId) {
        // exists is negated, so a taxsysId with no enabled category, including an unknown one,
        // returns true.
        return !QueryServiceHelper.exists("bd_taxcategory",
                new QFilter[]{new QFilter("taxationsysid", "=", taxsysId), new QFilter("enable", "=", "1")});
    }

    /**
     * 许可台账：税制id -> 分组、购买数、已占用数（许可模式4时境外税制各有一个免费名额不占用）、
     * 该税制已授权数、该税制的免费名额、已用境外税制数
     */
    public static Map<Long, Map<String, Integer>> createTaxcLicenseTable(long groupId, List<Long> taxsysIds) {
        DynamicObjectCollection authorized = queryAuthorized(groupId);
        // The distinct non-China taxation systems among the authorized licenses.
        Set<Long> overseasInUse = authorized.stream().map(r -> r.getLong("taxsys.id"))
                .filter(id -> !AccrualConstant.TAXSYSTEM_CHINA.equals(id)).collect(Collectors.toSet());
        boolean freeOverseas = TaxcLicensePurchaseService.getModelType() == 4;
        // Example: in model 4, 6 authorized licenses across China and two overseas systems give
        // used 6 - 2 = 4; in other models used stays 6.
        int used = authorized.size() - (freeOverseas ? overseasInUse.size() : 0);
        Map<Long, Map<String, Integer>> table = new HashMap<>(taxsysIds.size());
        for (Long taxsysId : taxsysIds) {
            Map<String, Integer> row = new HashMap<>(8);
            row.put(GROUP, (int) groupId);
            // Purchase, used and overseas are the same in every row; only authorized and free
            // depend on the taxation system.
            row.put(PURCHASE, getLicensePurchaseQuantity(String.valueOf(groupId)));
            row.put(USED, used);
            row.put(AUTHORIZED, (int) authorized.stream().filter(r -> taxsysId.equals(r.getLong("taxsys.id"))).count());
            // A free slot is recorded only in model 4 and only for a non-China system.
            row.put(FREE, freeOverseas && !AccrualConstant.TAXSYSTEM_CHINA.equals(taxsysId) ? 1 : 0);
            row.put(OVERSEAS, overseasInUse.size());
            table.put(taxsysId, row);
        }
        return table;
    }

    /**
     * 境外税制要有全球化套件，套件购买数量是可用的境外税制数
     */
    public static Optional<String> checkGlobalSuiteLimit(Map<Long, Map<String, Integer>> table, Long taxsysId) {
        // The China taxation system needs no suite.
        if (AccrualConstant.TAXSYSTEM_CHINA.equals(taxsysId)) {
            return Optional.empty();
        }
        Optional<String> refused = refusal(txLicenseEnum.GLOBAL_SUITE.getMk());
        if (refused.isPresent()) {
            return refused;
        }
        // The table must hold a row for taxsysId, built by createTaxcLicenseTable over a list that
        // includes it.
        Map<String, Integer> row = table.get(taxsysId);
        int limit = getLicensePurchaseQuantity(txLicenseEnum.GLOBAL_SUITE.getId());
        // A system already authorized keeps the slot it holds, so only a new system is checked
        // against the limit. For example, a limit of 2 with two overseas systems in use blocks a
        // third system but not either of the two.
        if (row.get(AUTHORIZED) == 0 && row.get(OVERSEAS) >= limit) {
            return Optional.of(String.format(ResManager.loadKDString("全球化套件可用于%s个境外税制，已全部使用。",
                    "TaxcLicenseBusiness_2", SYSTEM), limit));
        }
        return Optional.empty();
    }

    /**
     * 同 checkLicenseEnough，另计该税制尚未使用的免费名额
     */
    public static Optional<String> checkLicenseEnoughIncludeGlobalSuite(Map<Long, Map<String, Integer>> table, Long taxsysId,
            int applyCount, int cancelCount) {
        Map<String, Integer> row = table.get(taxsysId);
        // The group id is read back from the row to ask the license service about that group.
        Optional<String> refused = refusal(String.valueOf(row.get(GROUP)));
        if (refused.isPresent()) {
            return refused;
        }
        // The free slot counts only while the system has no authorized license; once it has one,
        // the slot is already taken out of used.
        int free = row.get(FREE) == 1 && row.get(AUTHORIZED) == 0 ? 1 : 0;
        // Example: 5 bought, 5 used and an unused free overseas slot leave 1, so applying for one
        // passes and applying for two fails.
        int left = row.get(PURCHASE) - row.get(USED) + free;
        return applyCount - cancelCount > left ? Optional.of(notEnough(left, applyCount, cancelCount)) : Optional.empty();
    }

    private static Optional<String> refusal(String groupOrModule) {
        LicenseCheckResult result = checkTxftPerformGroup(groupOrModule);
        // Without a license, the service's own message is the result.
        return result.getHasLicense() ? Optional.empty() : Optional.of(result.getMsg());
    }

    private static String notEnough(int left, int applyCount, int cancelCount) {
        // The indexed slots take the remaining, applied and cancelled counts, in that order.
        return String.format(ResManager.loadKDString("许可数量不足：剩余%1$s个，本次申请授权%2$s个、注销%3$s个。",
                "TaxcLicenseBusiness_3", SYSTEM), left, applyCount, cancelCount);
    }
}
