/*
 * Extends handling of `tctb_tax_main` records with branches chosen by operation key. Before the
 * operation, it asks for every sub-field of the entity plus the category entry sequence.
 * Validation runs the org, tax-period, address, uniqueness, country and currency checks on submit,
 * and on delete it checks whether a mainland record's org is referenced elsewhere. On submit, the
 * entry and resident-type fields are updated inside the transaction, and afterwards category
 * entries of taxation system `TAX_CHINA` start the init sync task. Audit saves a version, runs the
 * audit job and opens a distributed transaction, and delete opens one to update the org's taxpayer
 * data.
 */
package kd.taxc.tctb.formplugin.org;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.helper.dtx.DistributedTransactionHelper;
import kd.taxc.common.metadata.MetadataUtil;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.taxorg.validator.QuoteOrgEntityEnum;
import kd.taxc.taxorg.validator.TaxorgQuoteValidator;
import kd.taxc.tctb.business.taxcmain.TaxInfoHomeBusiness;
import kd.taxc.tctb.business.taxcmain.TaxcMainBusiness;
import kd.taxc.tctb.business.taxmain.util.TaxVersionUtil;
import kd.taxc.tctb.business.util.TaxInfoUtil;
import kd.taxc.tctb.business.util.UpgradeUtil;
import kd.taxc.tctb.common.constant.OrgConstant;

/**
 * @Description 纳税信息主体操作扩展
 */
public class TaxInfoMainOperateOp extends AbstractOperationServicePlugIn {

    /**
     * 准备操作所需的字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // The loop adds each sub-field only if it is not already requested.
        // `categoryentryentity.seq` is then added regardless of the metadata result.
        super.onPreparePropertys(e);
        String allSubFieldString = MetadataUtil.getAllSubFieldString(TaxcMainConstant.ENTITYNAME);
        if (StringUtil.isNotEmpty(allSubFieldString)){
            List<String> fieldList = Arrays.asList(allSubFieldString.split(","));
            for (String field:fieldList){
                if (! e.getFieldKeys().contains(field)){
                    e.getFieldKeys().add(field);
                }
            }
        }
        e.getFieldKeys().add("categoryentryentity.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                // The operation key is matched ignoring case. Submit shares the batch-wide
                // `cacheData` across every record, and each record gets at most one message.
                if("submit".equalsIgnoreCase(operateKey)) {
                    //批量获取校验所需数据
                    List<DynamicObject> objs = Stream.of(dataEntities).map(v -> v.getDataEntity()).collect(Collectors.toList());
                    Map<String, Object> cacheData = TaxInfoUtil.batchFetchValidateData(objs);
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        //组织是否生效
                        Optional<String> result = TaxInfoUtil.checkTaxOrgVolid(dataEntity.getDataEntity());
                        // The later checks run only if the org is valid; that failure is an
                        // ordinary error, while the later ones are fatal.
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
                                // This is the final submit check, so no `continue` follows it.
                                this.addFatalErrorMessage(dataEntity, validateRegisteredCurrencyMustInputResult.get());
                            }
                        }
                    }
                } else if ("delete".equalsIgnoreCase(operateKey)) {
                    // 校验中国大陆纳税信息的税务组织是否被引用
                    DynamicObject mainInfo = null;
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        mainInfo = dataEntity.getDataEntity();
                        // Only records whose taxation system id equals the mainland enum id are
                        // checked. Others pass delete validation untouched.
                        if (mainInfo != null && mainInfo.getLong("taxationsys.id") == TaxationSysEnum.CHAIN_MAINLAND.getId()) {
                            List<Long> orgIds = Collections.singletonList(mainInfo.getLong("orgid.id"));
                            // A non-null result means the org is referenced, and the enum's own
                            // message becomes the error for this record.
                            QuoteOrgEntityEnum quoteOrgEntityEnum = TaxorgQuoteValidator.validatorTaxOrgQuote(orgIds);
                            if (null != quoteOrgEntityEnum) {
                                addErrorMessage(dataEntity, quoteOrgEntityEnum.getMessage());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 开始执行操作事务
     * @param args 操作事务参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        // The same two `TaxInfoUtil` updates as in `TaxInfoMainOp` run here, but only for the
        // "submit" key.
        if("submit".equals(operationKey)){
            //提交操作
            DynamicObject[] objects = args.getDataEntities();
            TaxInfoUtil.updateTaxMainTaxOrgEntryFields(objects);
            TaxInfoUtil.updateResidenttypeFields(objects);
        }
    }

    /**
     * 结束执行操作事务
     *
     * @param args 操作结束事务参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        if("submit".equals(operationKey)){
            List<Object> orgIds = new ArrayList<>();
            DynamicObject[] dataEntities = args.getDataEntities();
            boolean flag = false;
            //判断数据包中是否加载了分类分录
            try{
                // The first record stands for the whole batch. If reading the category collection
                // throws, `flag` turns true and the category entries are later read from fully
                // reloaded records.
                dataEntities[0].getDynamicObjectCollection("categoryentryentity");
            }catch (Exception e) {
                e.getMessage();
                flag = true;
            }
            // Ids of the submitted records, used both for the partial reload below and for
            // `getTaxMain` in the fallback branch.
            List<Long> pkids = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toList());
            //重新查询纳税信息
            DynamicObject[] objects = BusinessDataServiceHelper.load("tctb_tax_main","id,orgid,categoryentryentity,taxationsys", new QFilter[]{new QFilter("id","in",pkids)});
            if (EmptyCheckUtils.isNotEmpty(objects)) {
                Arrays.stream(objects).forEach(o -> orgIds.add(o.get("orgid.id")));
            } else {
                Arrays.stream(dataEntities).forEach(o -> orgIds.add(o.get("orgid.id")));
            }
            if(!flag){
                // With categories loaded, each record whose taxation system id is 1 starts the init
                // sync task with its category entries.
                for (DynamicObject dataEntity : dataEntities) {
                    if(dataEntity.getLong("taxationsys.id") == OrgConstant.TAX_CHINA) {
                        DynamicObjectCollection categories = dataEntity.getDynamicObjectCollection("categoryentryentity") ;
                        UpgradeUtil.executeInitSyncTask(categories);
                    }
                }
            }else{
                //查询原始数据
                Map<Long, DynamicObject> taxmainMap = getTaxMain(pkids.toArray(new Long[0]));
                // Records are visited in the order of the submitted ids; each one of taxation
                // system `TAX_CHINA` passes its category entries to the sync task.
                for (Long pkid : pkids) {
                    DynamicObject object = taxmainMap.get(pkid);
                    if(object.getLong("taxationsys.id") == OrgConstant.TAX_CHINA) {
                        DynamicObjectCollection categories = object.getDynamicObjectCollection("categoryentryentity") ;
                        UpgradeUtil.executeInitSyncTask(categories);
                    }
                }
            }
        } else if("audit".equalsIgnoreCase(operationKey)) {
            //执行审核操作
            doAuditOperate(args);
        } else if("delete".equalsIgnoreCase(operationKey)) {
            //执行删除操作
            doDeleteOperate(args);
        }
    }

    /**
     * Reloads the audited records by id and keeps those of taxation system `TAX_CHINA` for version
     * saving and for the id list sent on. `doAuditJob` still receives every audited id.
     */
    private void doAuditOperate(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        List<Long> ids = Arrays.stream(dataEntities).map(v->v.getLong("id")).collect(Collectors.toList());
        DynamicObject[] taxMains = TaxcMainBusiness.getTaxMainInfoByIds(ids);

        List<DynamicObject> chinaTaxMains = Arrays.stream(taxMains).filter(main -> main.getLong("taxationsys.id") == OrgConstant.TAX_CHINA).collect(Collectors.toList());
        //审核通过 添加修改记录
        Map<Long , String> effectiveDateMap = TaxVersionUtil.saveTaxLastVersion(chinaTaxMains);
        //执行审核对应定时任务
        TaxInfoHomeBusiness.doAuditJob(ids);
        //更新业务单元纳税人类型
        JSONObject jsonObject = new JSONObject();
        // Comma-separated ids of the reloaded China records, for example "101,102". effectiveDateMap is
        // sent as a JSON string inside the parameter object.
        jsonObject.put("chinaTaxMainId", chinaTaxMains.stream().map(p -> p.getString("id")).collect(Collectors.joining(
                ",")));
        // The map returned by `saveTaxLastVersion` is serialised into a string and nested inside
        // the parameter object.
        jsonObject.put("effectiveDateMap",JSONObject.toJSONString(effectiveDateMap));
        // Opens the distributed transaction with the full list of audited ids, not only the China
        // ones.
        DistributedTransactionHelper.openDistributedTransaction("tctb", "UpdateBusinessUnitTaxpayerTypeMServiceImpl",
                JSON.toJSONString(jsonObject), "sys", EntityMetadataCache.getDataEntityType("tctb_tax_main"),
                ids);
    }

    /**
     * 执行删除操作
     *
     * @param args 结束执行操作事务的参数
     */
    private void doDeleteOperate(EndOperationTransactionArgs args) {
        //通过分布式事务更新组织及纳税人类型
        Map<Long, String> orgIdTaxationSysIdMap = Arrays.stream(args.getDataEntities())
                .collect(Collectors.groupingBy(p -> p.getLong("orgid.id"),
                        Collectors.mapping(p -> p.getString("taxationsys.id"), Collectors.joining(","))));

        // Builds the same org-to-taxation-system map as the save path, for example {5: "1,2"}, but
        // sends an empty `taxpayerDetail` instead of "1".
        JSONObject paramObject = new JSONObject();
        paramObject.put("orgIdTaxationSysIdMap", JSON.toJSONString(orgIdTaxationSysIdMap));
        paramObject.put("taxpayerDetail", "");
        DistributedTransactionHelper.openDistributedTransaction("tctb", "UpdateTaxOrgTaxpayerMServiceImpl",
                JSON.toJSONString(paramObject), "sys", EntityMetadataCache.getDataEntityType("tctb_tax_main"),
                Arrays.stream(args.getDataEntities()).map(p -> p.getLong("id")).collect(Collectors.toList()));
    }

    /**
     *  获取税务主体信息
     * @param pkids 税务主体id
     * @return  税务主体信息
     */
    private Map<Long, DynamicObject> getTaxMain(Long[] pkids){
        // Loads whole records through the entity type and keys them by id, so callers can look
        // each one up in their own id order.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("tctb_tax_main");
        DynamicObject[] dyns = BusinessDataServiceHelper.load(pkids, type);
        return Arrays.stream(dyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
    }

}
