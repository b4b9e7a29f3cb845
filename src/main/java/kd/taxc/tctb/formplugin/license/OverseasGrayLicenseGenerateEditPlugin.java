/*
 * Edit form that builds an encrypted license text from tenant id, taxation system, tax category
 * and end date. The tax category picker is limited to the chosen taxation system. The "genlic"
 * operation checks each input, joins the values with "|", encrypts them with an RSA public key and
 * stores the result in the license field. Save is refused until that field is filled, so "genlic"
 * must run before saving.
 */
package kd.taxc.tctb.formplugin.license;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.RsaCryptoUtils;

public class OverseasGrayLicenseGenerateEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Key text turned into an RSA public key by RsaCryptoUtils.stringToPublicKey when a license is
     * generated.
     */
    private static final String PUBLIC_KEY ="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhNy8BeUl74Je+4k9FAzvLu7pvwqsIL5VChGnDdMrfbDVTYEaBJZ4VyxjkVbe9EDYZq2wCumdROIdGZvDVv08cxs2/VOkfPHoGEgFyeaiv/DSPJCXoZ7Q1AcDrhz7xXJ56kM2P+zovZmnuulH7OpI2G7Fjq5LYw7LL82+MS0IxGrcrdkDYCitlXe1Qbkc6EfT/dkqoHQjYE8PiRVzug2tfujzLZhc+5QBqL+tGYxfbYVZ9qzBU0Qumk6hyo9oEGrhwb0TGG7eqBudOgBqLM8SfOMDzZkHv75hfNJ/UaN+dmxWnSS7LbOIIpeWC+afgV6DvdCLHFTBvNkGuJg8UNKCMwIDAQAB";


    @Override
    public void registerListener(EventObject e){
        BasedataEdit basedataEdit = this.getControl("taxcategory");
        // Registers this plugin so beforeF7Select runs when the tax category picker opens.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("taxcategory".equals(evt.getProperty().getName())) {
            DynamicObject taxationSys = (DynamicObject)getModel().getValue("taxationsys");
            if (taxationSys == null) {
                // Without a taxation system the picker is not opened at all.
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税收制度。", "OverseasGrayLicenseGenerateEditPlugin_0", "taxc-tctb-formplugin"));
                return;
            }

            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Limits the picker list to tax categories whose taxationsysid matches the chosen
            // system.
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("taxationsysid.id", "=", taxationSys.getLong("id")));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the Save operation is checked; a blank license cancels it.
        if(args.getSource() instanceof Save){
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String license = dataEntity.getString("license");
            if(StringUtils.isBlank(license)){
                this.getView().showTipNotification(ResManager.loadKDString("请先生成许可。", "OverseasGrayLicenseGenerateEditPlugin_4", "taxc-tctb-formplugin"));
                args.setCancel(true);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        if ("genlic".equals(eventArgs.getOperateKey())) {
            DynamicObject dataEntity = this.getModel().getDataEntity();

            //租户id
            String tenantId = dataEntity.getString("tenantid");
            if(StringUtils.isEmpty(tenantId)){
                this.getView().showTipNotification(ResManager.loadKDString("请先输入租户id。", "OverseasGrayLicenseGenerateEditPlugin_1", "taxc-tctb-formplugin"));
                return;
            }
            //税收制度
            long taxationSysId = dataEntity.getLong("taxationsys.id");
            // An id of 0 means no taxation system has been chosen.
            if(taxationSysId==0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税收制度。", "OverseasGrayLicenseGenerateEditPlugin_0", "taxc-tctb-formplugin"));
                return;
            }
            //税种
            long taxCategoryId = dataEntity.getLong("taxcategory.id");
            if(taxCategoryId==0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税种。", "OverseasGrayLicenseGenerateEditPlugin_2", "taxc-tctb-formplugin"));
                return;
            }
            //有效期止
            Date endDate = dataEntity.getDate("enddate");
            if(endDate==null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择有效期止。", "OverseasGrayLicenseGenerateEditPlugin_3", "taxc-tctb-formplugin"));
                return;
            }
            //组包(租户id|税收制度id|税种id|到期时间)
            String data = tenantId+"|" + taxationSysId+"|"+taxCategoryId+"|"+ DateUtils.format(endDate);
            //RSA公钥加密
            String license = RsaCryptoUtils.encryptStringSecure(data, RsaCryptoUtils.stringToPublicKey(PUBLIC_KEY));
            // Filling this field is what lets a later Save pass beforeDoOperation.
            getModel().setValue("license", license);

        }
    }

}
