/*
 * Checks that a new overseas white licence record takes the tenant id of the current request
 * context.
 */
package kd.taxc.tctb.formplugin.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class OverseasWhiteLicenseEditPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void newRecordTakesTheSessionsTenantId() {
        // Set before the form opens, since the new record is filled when the form is opened.
        RequestContext.get().setTenantId("tenant-42");
        BaseView view = Host.open("tctb_overseas_whitelicense");
        assertEquals("tenant-42", view.getModel().getValue("tenantid"));
    }
}
