/*
 * Fills the tenant id of each newly created record with the current request's tenant id before the
 * base handling runs.
 */
package kd.taxc.tctb.formplugin.license;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OverseasWhiteLicenseEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e){
        getModel().setValue("tenantid", RequestContext.get().getTenantId());
        super.afterCreateNewData(e);
    }
}
