/*
 * Builds the records the licence tests share and saves each through the store, so the plugins
 * under test read them back like any other data. basics() must run first, because license() sets
 * taxsys ids and group 38, which only resolve once basics() has saved them. apply() builds bills
 * over licences made by license().
 */
package kd.taxc.tctb.formplugin.license;

import static kd.taxc.tctb.formplugin.TestRecords.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseBusiness;

/** Data the licence tests make through the store. */
final class LicenseData {
    /**
     * Ids under which basics() saves the two taxation systems; tests pass them as a licence's
     * taxsys.
     */
    static final long CHINA = 1L;
    static final long OVERSEAS = 2L;

    private LicenseData() {
    }

    /** The taxation systems, the licence groups of the tree and the tax-number group 38. */
    static void basics() {
        save("bd_taxationsys", "id", CHINA, "number", "CN", "name", "中国大陆");
        save("bd_taxationsys", "id", OVERSEAS, "number", "SG", "name", "新加坡");
        // Group 38 is the one license() always assigns.
        for (long id : new long[] {34, 35, 37, 38, 39, 3801}) {
            save("tctb_license_group", "id", id, "number", "G" + id, "name", "分组" + id);
        }
    }

    static DynamicObject org(String name) {
        return save("bos_org", "name", name);
    }

    /** A tax-number licence of group 38 in the current version. */
    static DynamicObject license(DynamicObject org, long taxsys, String code, String status) {
        // ver comes from TaxcLicenseBusiness.getLicenseVersion(). Tests that need an outdated row
        // save ver "1.0" themselves instead of calling this.
        return save("tctb_license_from", "orgid", org.getPkValue(), "taxsys", taxsys, "unifiedsocialcode", code,
                "licensestatus", status, "ver", TaxcLicenseBusiness.getLicenseVersion(), "group", 38L);
    }

    /** A licence application bill with one entry row per licence, in the given bill status. */
    static DynamicObject apply(String billStatus, String applyStatus, DynamicObject... licenses) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("tctb_license_apply");
        bill.set("billstatus", billStatus);
        for (DynamicObject license : licenses) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            // Each row copies the licence's org, id, code and taxation system as they are at this
            // moment. Later changes to the licence are not written into the row.
            row.set("org", license.get("orgid"));
            row.set("licenseid", license.getPkValue());
            row.set("unifiedsocialcode", license.getString("unifiedsocialcode"));
            row.set("taxsys", license.get("taxsys"));
            row.set("applystatus", applyStatus);
        }
        // The bill and all of its rows are saved in one call, and the same object is returned.
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }
}
