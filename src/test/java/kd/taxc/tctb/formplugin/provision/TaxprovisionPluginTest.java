/*
 * Exercises the provision record form in four areas. It checks the tax org and accounting org a
 * new record takes from the user's permissions and the login org. It checks which columns show,
 * depending on the plan's dimension, the tax type and the opener's hidden_taxitem flag. It also
 * covers the flexbizdims picker filter, the seepapers jump to a declaration page, and creator
 * notifications sent on audit and unaudit. Tests save fixtures, open the form through the host and
 * then inspect model values, controls, opened forms, messages and sent messages.
 */
package kd.taxc.tctb.formplugin.provision;

import static kd.taxc.tctb.formplugin.TestRecords.entityObject;
import static kd.taxc.tctb.formplugin.TestRecords.id;
import static kd.taxc.tctb.formplugin.TestRecords.row;
import static kd.taxc.tctb.formplugin.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Permissions;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

class TaxprovisionPluginTest {
    private static final String RECORD = "itp_proviston_taxes";
    /**
     * Permission item passed to Permissions.grant for RECORD in every org test; it is used only as
     * an opaque value.
     */
    private static final String PERM_VIEW = "47150e89000000ac";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Saves an org whose fisaccounting is "1" or "0"; the default-org tests tell accounting orgs
     * apart by this flag.
     */
    private static DynamicObject org(String number, String accounting) {
        return save("bos_org", "number", number, "fisaccounting", accounting);
    }

    /**
     * Opens an existing record in EDIT status and passes hidden_taxitem as a custom parameter,
     * which the visibility test reads to hide the taxitem column.
     */
    private static BaseView open(DynamicObject record, String hiddenTaxitem) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(RECORD);
        p.setPkId(record.getPkValue());
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("hidden_taxitem", hiddenTaxitem);
        return Host.open(p);
    }

    @Test
    void newRecordTakesPermittedTaxOrgAndAccountingOrg() {
        long user = RequestContext.get().getCurrUserId();
        DynamicObject a = org("A", "1");
        DynamicObject b = org("B", "1");
        DynamicObject login = org("C", "0");
        // The login org C is not an accounting org, and the grant covers only B.
        RequestContext.get().setOrgId(id(login));
        Permissions.grant(user, RECORD, PERM_VIEW, id(b));
        BaseView view = Host.open(RECORD);
        // The single permitted org B becomes both the tax org and the accounting org, even though
        // the login org is C.
        assertEquals(id(b), ((DynamicObject) view.getModel().getValue("taxorg")).getLong("id"));
        assertEquals(id(b), ((DynamicObject) view.getModel().getValue("accountorg")).getLong("id"));

        // When the grant is made again without an org, the tax org falls back to login org C, and
        // the accounting org becomes A out of the two orgs flagged "1".
        Permissions.grant(user, RECORD, PERM_VIEW);
        view = Host.open(RECORD);
        assertEquals(id(login), ((DynamicObject) view.getModel().getValue("taxorg")).getLong("id"));
        assertEquals(id(a), ((DynamicObject) view.getModel().getValue("accountorg")).getLong("id"));
    }

    @Test
    void newRecordWithoutAnAccountingOrgToTakeKeepsTheLoginOrg() {
        DynamicObject a = org("A", "1");
        DynamicObject login = org("C", "0");
        RequestContext.get().setOrgId(id(login));
        Permissions.grant(RequestContext.get().getCurrUserId(), RECORD, PERM_VIEW, id(login));
        // With the grant limited to the non-accounting login org, the accounting org stays C
        // although A is flagged "1".
        assertEquals(id(login), ((DynamicObject) Host.open(RECORD).getModel().getValue("accountorg")).getLong("id"));
        // Once A is also flagged "0", no accounting org remains to choose from, so a grant without
        // an org still leaves C.
        a.set("fisaccounting", "0");
        save(a);
        Permissions.grant(RequestContext.get().getCurrUserId(), RECORD, PERM_VIEW);
        assertEquals(id(login), ((DynamicObject) Host.open(RECORD).getModel().getValue("accountorg")).getLong("id"));
    }

    @Test
    void cellsFollowThePlanTheTaxTypeAndTheOpenersFlag() {
        // provisiondimension is stored as a comma-wrapped list of dimension keys.
        DynamicObject byDim = save("itp_proviston_plan", "number", "P1", "provisiondimension", ",businessdimension,");
        DynamicObject byOrg = save("itp_proviston_plan", "number", "P2", "provisiondimension", ",accountorg,");
        DynamicObject yhs = save("bd_taxcategory", "number", "007");
        DynamicObject withDim = save(RECORD, "taxplan", byDim, "taxtype", yhs);
        // A plan keyed by businessdimension with the flag "0" hides jtmx and flexbizdims and shows
        // bizdimensiontype.
        BaseView view = open(withDim, "0");
        assertFalse(view.getControl("jtmx").isVisible());
        assertFalse(view.getControl("flexbizdims").isVisible());
        assertTrue(view.getControl("bizdimensiontype").isVisible());

        DynamicObject withOrg = save(RECORD, "taxplan", byOrg, "taxtype", yhs);
        row(withOrg, "taxesentryentity", "taxitem", "i1");
        save(withOrg);
        view = open(withOrg, "1");
        EntryGrid grid = view.getControl("taxesentryentity");
        // packageData renders row 0's cells, so cell-level visibility rules run before the
        // controls are checked.
        grid.packageData(view.getControl("taxitem"), 0, "i1");
        grid.packageData(view.getControl("flexbizdims"), 0, null);
        // A plan keyed by accountorg with the flag "1" shows jtmx and hides taxitem, flexbizdims
        // and bizdimensiontype.
        assertTrue(view.getControl("jtmx").isVisible());
        assertFalse(view.getControl("taxitem").isVisible());
        assertFalse(view.getControl("flexbizdims").isVisible());
        assertFalse(view.getControl("bizdimensiontype").isVisible());
    }

    @Test
    void dimensionPickerIsFilteredForEnterpriseIncomeTaxOnly() {
        // The ids come from the BaseTaxCategory constants, so editing taxtype to these ids hits
        // the plugin's comparisons.
        save("bd_taxcategory", "id", BaseTaxCategory.QYSDS, "number", "003");
        save("bd_taxcategory", "id", BaseTaxCategory.ZZS, "number", "001");
        BaseView view = Host.open(RECORD);
        assertTrue(view.f7("flexbizdims").getListFilterParameter().getQFilters().isEmpty());
        // Choosing QYSDS adds taxtype and scene=sjjt filters. Switching to ZZS afterwards leaves
        // no filters, which shows the filter is rebuilt on every change rather than added to.
        view.edit("taxtype", BaseTaxCategory.QYSDS);
        List<String> filters = view.f7("flexbizdims").getListFilterParameter().getQFilters().stream()
                .map(f -> f.getProperty() + "=" + f.getValue()).collect(Collectors.toList());
        assertTrue(filters.contains("taxtype=" + BaseTaxCategory.QYSDS) && filters.contains("scene=sjjt"), filters.toString());
        view.edit("taxtype", BaseTaxCategory.ZZS);
        assertTrue(view.f7("flexbizdims").getListFilterParameter().getQFilters().isEmpty());
    }

    @Test
    void seePapersOpensTheDeclarationPageOrSaysItIsGone() {
        DynamicObject tsc = entityObject("tpo_declare_main_tsc");
        DynamicObject tsd = entityObject("tpo_declare_main_tsd");
        // The model whose number is "tsc" is the one whose id the tsc path passes on as modelId.
        DynamicObject model = save("tpo_declare_model", "number", "tsc");
        save("tpo_templatetype", "number", "T-NEW", "newtemplate", true);
        DynamicObject old = save("tpo_templatetype", "number", "tsd", "newtemplate", false);
        // The tsc bill names its template type by number. T-NEW has newtemplate true, so seepapers
        // opens tpo_declare_multi_sbb with the model id and the bill id. The tsd bill's type has
        // newtemplate false, so seepapers opens the draft bill by its key.
        DynamicObject multi = save("tpo_declare_main_tsc", "billno", "DG-1", "templatetype", "T-NEW");
        DynamicObject draft = save("tpo_declare_main_tsd", "billno", "DG-2", "templatetype", old);

        // entitynumber holds the bill number to look up, and entitytype picks the declaration
        // entity it is searched in.
        BaseView view = open(save(RECORD, "entitynumber", "DG-1", "entitytype", tsc), null);
        view.invokeOperation("seepapers");
        FormShowParameter shown = view.shownForms().get(0);
        assertEquals("tpo_declare_multi_sbb", shown.getFormId());
        assertEquals(id(model), ((Number) shown.getCustomParam("modelId")).longValue());
        assertEquals(id(multi), ((Number) shown.getCustomParam("id")).longValue());

        view = open(save(RECORD, "entitynumber", "DG-2", "entitytype", tsd), null);
        view.invokeOperation("seepapers");
        assertEquals("tpo_declare_draft_tsd", view.shownForms().get(0).getFormId());
        assertEquals(draft.getPkValue(), ((BillShowParameter) view.shownForms().get(0)).getPkId());

        // DG-9 matches no tsd bill, so nothing opens and a message takes the place of the page.
        view = open(save(RECORD, "entitynumber", "DG-9", "entitytype", tsd), null);
        view.invokeOperation("seepapers");
        assertTrue(view.shownForms().isEmpty());
        assertEquals("您要读取的计提底稿任务数据在系统中不存在，可能已经被删除。", view.messages().get(0));
    }

    @Test
    void auditAndUnauditTellTheCreator() {
        DynamicObject user = save("bos_user", "number", "u1");
        DynamicObject record = save(RECORD, "billno", "JT-1", "creator", user);
        BaseView view = open(record, null);
        // Each of the two operations sends one message to the record's creator. The second message
        // carries the record id, and its content includes the bill number.
        view.invokeOperation("audit");
        view.invokeOperation("unaudit");
        List<MessageInfo> sent = MessageCenterServiceHelper.sentMessages();
        assertEquals(2, sent.size());
        assertEquals("audit", sent.get(0).getOperation());
        assertEquals(id(record), sent.get(1).getBizDataId().longValue());
        assertEquals(id(user), sent.get(1).getUserIds().get(0).longValue());
        assertTrue(sent.get(1).getContent().contains("JT-1"));
    }
}
