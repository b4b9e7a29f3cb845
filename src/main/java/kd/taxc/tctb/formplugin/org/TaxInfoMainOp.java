/*
 * Checks, prepares and finishes the save of `tctb_tax_main` records, including imported ones. The
 * validator fetches shared lookup data once for the whole batch, then runs a fixed chain of checks
 * on each record. Each failure records one message and moves on to the next record, so a record
 * gets at most one message. Before the transaction `orgid` is copied into `taxorg`, and inside it
 * the `TaxInfoUtil` entry and resident-type updates run. After the transaction, a distributed
 * transaction updates each org's taxpayer data from the saved org and taxation-system pairs.
 */
package kd.taxc.tctb.formplugin.org;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.dtx.DistributedTransactionHelper;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.taxcmain.TaxInfoHomeBusiness;
import kd.taxc.tctb.business.taxcmain.TaxcMainYhsBusiness;
import kd.taxc.tctb.business.util.TaxInfoUtil;
import kd.taxc.tctb.formplugin.util.TaxPayerTypeUtil;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * @Description 纳税信息主体操作
 */
public class TaxInfoMainOp extends AbstractOperationServicePlugIn {
    private static final String BASTAX_TAXORG_FIELD = "id,org,taxpayer,istaxpayer,unifiedsocialcode,cmborgtype,status,isvirtual,taxpayerdetail,licensestatus,org_id,cmborgtype_id,entryentity"+
            ",entryentity.entry_taxpayerdetail,entryentity.entry_taxationsys,entryentity.entry_unifiedsocialcode,entryentity.entry_status,entryentity.entry_istaxpayer,entryentity.entry_taxpayer";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Every failure path below ends with `continue`, `continue records`, or the end of the
        // if/else, so later checks never run for a record that has already failed.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                //批量获取校验所需数据
                List<DynamicObject> objs = Stream.of(dataEntities).map(v -> v.getDataEntity()).collect(Collectors.toList());
                // Fetched once for all records in the batch and handed to the uniqueness and
                // country checks further down.
                Map<String, Object> cacheData = TaxInfoUtil.batchFetchValidateData(objs);
                records: for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject org = (DynamicObject) dataEntity.getValue("orgid");
                    // A record whose org has no `bastax_taxorg` row with the same id is rejected
                    // here, before any import or date checks run.
                    if(!QueryServiceHelper.exists("bastax_taxorg",org.get("id"))) { //税务组织信息是否生成
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("税务组织信息未生成，请先同步税务组织。", "TaxInfoMainOp_0", "taxc-tctb-formplugin", new Object[0]));
                        continue;
                    }
                    // Runs only when the operation carries an `importtype` variable. The value
                    // "new" selects the first permission item id and any other non-blank value
                    // selects the second. A message returned by `checkSavePermission` becomes a
                    // fatal error.
                    if (getOption().containsVariable("importtype")) {
                        //纳税信息导入校验
                        String importType = getOption().getVariableValue("importtype");
                        if (StringUtil.isNotBlank(importType) && org != null) {
                            boolean addNew = "new".equals(importType);
                            Optional<String> permissionResult = TaxInfoHomeBusiness.checkSavePermission(org.getLong("id"), addNew ? "47156aff000000ac" : "4715a0df000000ac");
                            if (permissionResult.isPresent()) {
                                this.addFatalErrorMessage(dataEntity, permissionResult.get());
                                continue;
                            }
                        }
                    }

                    //组织+征税体系已存在且单据非暂存状态时，无法更新引入
                    Long taxAtionId = dataEntity.getDataEntity().getLong("taxationsys.id");
                    // Looks up existing main records for the same org and taxation system. With
                    // none, the incoming record is marked with bill status "A". With some, the
                    // first one must itself have status "A"; otherwise the record is rejected and
                    // the message shows the org number.
                    DynamicObject[] taxMainInfo = TaxPayerTypeUtil.getTaxMainInfoByOrgidAndTaxAtion(org.getLong("id"), taxAtionId);
                    if (Objects.isNull(taxMainInfo)){
                        dataEntity.setValue("billstatus","A");
                    } else if (!"A".equals(taxMainInfo[0].getString("billstatus"))){
                        this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("组织编码：%1$s 组织非暂存状态，无法更新引入。","TaxInfoMainOp_1","taxc-tctb-formplugin",new Object[0]),org.get("number")));
                        continue;
                    }

                    //有效期限不在税目表生效范围内
                    DynamicObject tctbDyo = dataEntity.getDataEntity();
                    DynamicObjectCollection yhsentityList = tctbDyo.getDynamicObjectCollection("yhsentity");
                    for (DynamicObject yhsentity : yhsentityList) {
                        Date expiryDate = yhsentity.getDate("expirydate");
                        // Only the table's end date is used; the start date in the returned pair
                        // is not compared. When no table holds this tax rate, the pair is (null,
                        // null) and the entry passes.
                        ImmutablePair<Date, Date> datePeriod = getDatePeriod(yhsentity.getDynamicObject("taxrate").getLong("id"));
                        // Both sides are cut to the first moment of their day, so only whole days
                        // are compared. If the table ends on day D and the expiry date is also D,
                        // the entry passes; an expiry on D+1 fails.
                        Date enddate=datePeriod.right==null?null:DateUtils.getDayFirst(datePeriod.right);
                        //区间的结束时间为空或者大于等于失效日期，则满足要求
                        boolean betweenOfTime = enddate==null||enddate.compareTo(DateUtils.getDayFirst(expiryDate)) >= 0;
                        if(!betweenOfTime){
                            this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("税收品目%1$s有效期范围不在税目表生效范围内，请重新选择或修改有效起止时间。", "TaxInfoMainOp_2", "taxc-tctb-formplugin", new Object[0]),yhsentity.getDynamicObject("taxrate").getString("name")));
                            // Leaves the entry loop and the outer record loop together, so one bad
                            // entry skips every later check for this record.
                            continue records;
                        }
                    }
                    //组织是否生效
                    Optional<String> result = TaxInfoUtil.checkTaxOrgVolid(dataEntity.getDataEntity());
                    if (result.isPresent()) this.addErrorMessage(dataEntity, result.get());
                    else {
                        //财务税期必填校验
                        Optional<String> validateFinancetaxperiodResult = TaxInfoUtil.validateFinancetaxperiodMustInput(dataEntity.getDataEntity());
                        if(validateFinancetaxperiodResult.isPresent()) {
                            this.addFatalErrorMessage(dataEntity,validateFinancetaxperiodResult.get());
                            continue;
                        }

                        //注册地址全国/省/市/区县 生效
                        Optional<String> validateResult = TaxInfoUtil.validateRegisterAdressForzzs(dataEntity.getDataEntity());
                        if (validateResult.isPresent()) {
                            this.addFatalErrorMessage(dataEntity, validateResult.get());
                            continue;
                        }

                        //经济区域不可重复
                        Optional<String> validateRegisterPlaceUniqueResult = TaxInfoUtil.validateRegisterPlaceUnique(dataEntity.getDataEntity(), cacheData);
                        if (validateRegisterPlaceUniqueResult.isPresent()) {
                            this.addFatalErrorMessage(dataEntity, validateRegisterPlaceUniqueResult.get());
                            continue;
                        }

                        //税收管辖区不可重复
                        Optional<String> validateTaxJurisdictionUniqueResult = TaxInfoUtil.validateTaxJurisdictionUnique(dataEntity.getDataEntity(), cacheData);
                        if (validateTaxJurisdictionUniqueResult.isPresent()) {
                            this.addFatalErrorMessage(dataEntity, validateTaxJurisdictionUniqueResult.get());
                            continue;
                        }

                        //注册地址国家或地区校验
                        Optional<String> validateRegisterAddressCountryResult = TaxInfoUtil.validateRegisterAddressCountry(dataEntity.getDataEntity(), cacheData);
                        if (validateRegisterAddressCountryResult.isPresent()) {
                            this.addFatalErrorMessage(dataEntity, validateRegisterAddressCountryResult.get());
                            continue;
                        }
                        //注册币种必填
                        Optional<String> validateRegisteredCurrencyMustInputResult = TaxInfoUtil.validateRegisteredCurrencyMustInput(dataEntity.getDataEntity());
                        if (validateRegisteredCurrencyMustInputResult.isPresent()) {
                            this.addFatalErrorMessage(dataEntity, validateRegisteredCurrencyMustInputResult.get());
                            continue;
                        }

                        // Checks the bank information against the shared cache and stops the
                        // record with a fatal error on the first message returned.
                        Optional<String> volidateBankInfoTaxAcctUniqueResult = TaxInfoUtil.volidateBankInfoOrggam(dataEntity.getDataEntity(), cacheData);
                        if (volidateBankInfoTaxAcctUniqueResult.isPresent()) {
                            this.addFatalErrorMessage(dataEntity, volidateBankInfoTaxAcctUniqueResult.get());
                            continue;
                        }

                        // This is the last check, so no `continue` is needed after it.
                        Optional<String> validateYhsResult = validateYhs(dataEntity.getDataEntity());
                        if (validateYhsResult.isPresent()) {
                            this.addFatalErrorMessage(dataEntity,validateYhsResult.get());
                        }
                    }
                }
            }
        });
    }


    /**
     * Loads every `tpo_tcsd_taxrate` record (the filter array is empty) and scans each record's
     * entry rows for the given id. It returns the header start and end dates of the first record
     * whose entries contain it. It runs once for each `yhsentity` row being validated.
     */
    private ImmutablePair<Date, Date> getDatePeriod(Long id) {
        DynamicObject[] tcsdTaxrates = BusinessDataServiceHelper.load("tpo_tcsd_taxrate", "id,entryentity,startdate,enddate", new QFilter[0]);
        for (DynamicObject tcsdTaxrate : tcsdTaxrates) {
            DynamicObjectCollection entryentity = tcsdTaxrate.getDynamicObjectCollection("entryentity");
            List<Long> ids = entryentity.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
            if (ids.contains(id)) {
                Date startdate = tcsdTaxrate.getDate("startdate");
                Date enddate = tcsdTaxrate.getDate("enddate");
                return ImmutablePair.of(startdate, enddate);
            }
        }
        return ImmutablePair.of(null,null);
    }

    /**
     * Runs before the operation transaction, so `taxorg` already holds the org when the
     * transaction steps and save happen.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 将orgid的值赋给taxorg
        DynamicObject[] objects = e.getDataEntities();
        Arrays.stream(objects).forEach(o -> o.set("taxorg", o.get("orgid")));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] objects = e.getDataEntities();
        // Both updates run inside the operation transaction on the same in-memory records, after
        // `taxorg` has been set.
        TaxInfoUtil.updateTaxMainTaxOrgEntryFields(objects);
        TaxInfoUtil.updateResidenttypeFields(objects);
    }

    /**
     * Groups the saved records by org id and joins their taxation-system ids with commas. For
     * example, two records for org 5 with taxation systems 1 and 2 give {5: "1,2"}, and that map
     * is sent as a JSON string.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //通过分布式事务更新组织及纳税人类型
        Map<Long, String> orgIdTaxationSysIdMap = Arrays.stream(e.getDataEntities())
                .collect(Collectors.groupingBy(p -> p.getLong("orgid.id"),
                        Collectors.mapping(p -> p.getString("taxationsys.id"), Collectors.joining(","))));

        JSONObject paramObject = new JSONObject();
        paramObject.put("orgIdTaxationSysIdMap", JSON.toJSONString(orgIdTaxationSysIdMap));
        // Set to "1" here; the delete path in `TaxInfoMainOperateOp` sends an empty string for the
        // same key instead.
        paramObject.put("taxpayerDetail", "1");
        // The ids of all records in the operation are passed along with the `tctb_tax_main` entity
        // type.
        DistributedTransactionHelper.openDistributedTransaction("tctb", "UpdateTaxOrgTaxpayerMServiceImpl",
                JSON.toJSONString(paramObject), "sys", EntityMetadataCache.getDataEntityType("tctb_tax_main"),
                Arrays.stream(e.getDataEntities()).map(p -> p.getLong("id")).collect(Collectors.toList()));
    }

    /**
     * 汇总校验未通过的消息
     */
    private Optional<String> validateYhs(DynamicObject taxmain) {
        // Each result row is read positionally: index 1 holds the pass flag as a `Boolean` and
        // index 2 holds the failure text.
        List<Map<String, Object>> infoList = TaxcMainYhsBusiness.getInfoFromTaxMain(taxmain);
        List<Object[]> validateResult = TaxcMainYhsBusiness.validate(infoList);
        StringBuilder sb = new StringBuilder();
        for (Object[] item : validateResult) {
            boolean pass = (Boolean) item[1];//是否通过
            if (!pass) {
                String msg = (String) item[2];//未通过消息
                // Messages are appended with no separator. For example, two failures "A." and "B."
                // give "A.B.".
                sb.append(msg);
            }
        }
        // An empty builder means every row passed, or there were no rows, so no message is
        // returned.
        if (sb.length() > 0) {
            return Optional.of(sb.toString());
        }
        return Optional.empty();
    }
}
