/*
 * Drives the rule list through the host and checks two behaviours. Custom list parameters filter
 * the rows, and the specified_sharing operation assigns the selected rules to a share plan. Each
 * test starts from a host reset plus two tax categories, saves its rules, opens the list and then
 * reads back rows, messages, opened child forms and the persisted plan. Messages pile up on the
 * list in the order they are shown, so later assertions address them by index.
 */
package kd.taxc.tctb.formplugin.provision;

import static kd.taxc.tctb.formplugin.TestRecords.id;
import static kd.taxc.tctb.formplugin.TestRecords.picked;
import static kd.taxc.tctb.formplugin.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctb.formplugin.TestRecords;

class ProvistonRuleListPluginTest {
    private static final String RULES = "tctb_jtgz_rules";

    @BeforeEach
    void reset() {
        // Wipes all host data, so every test builds exactly the records it relies on; the two
        // categories with ids 1 and 6 are what the rules' taxtype values point at.
        Host.reset();
        save("bd_taxcategory", "id", 1L, "number", "001");
        save("bd_taxcategory", "id", 6L, "number", "006");
    }

    /**
     * Reloads the plan from storage instead of reading the passed object, so it returns the rule
     * ids the operation actually persisted in ruleentity, in row order.
     */
    static List<Long> sharedRules(String planEntity, DynamicObject plan) {
        return BusinessDataServiceHelper.loadSingle(plan.getPkValue(), planEntity).getDynamicObjectCollection("ruleentity")
                .stream().map(r -> r.getLong("rule.id")).collect(Collectors.toList());
    }

    @Test
    void menuAndSurchargeFiltersWidenEachOther() {
        DynamicObject zzs = save(RULES, "name", "增值税规则", "taxtype", 1L);
        DynamicObject cjs = save(RULES, "name", "城建税规则", "taxtype", 6L);
        save(RULES, "name", "其他规则", "taxtype", 6L);
        // filterKey "zzs" alone keeps only the rule whose taxtype is category 1.
        ListView list = Host.openList(RULES, Collections.singletonMap("filterKey", "zzs"));
        assertEquals(Collections.singletonList(id(zzs)), list.rows().stream().map(TestRecords::id).collect(Collectors.toList()));
        // Adding filterFjsf "城建" widens the result to include cjs, but 其他规则 stays out although it
        // has the same taxtype 6, so the extra match depends on the name text as well as the type.
        list = Host.openList(RULES, new JSONObject().fluentPut("filterKey", "zzs").fluentPut("filterFjsf", "城建"));
        assertEquals(Arrays.asList(id(zzs), id(cjs)), list.rows().stream().map(TestRecords::id).collect(Collectors.toList()));
        // With no custom parameters, no filter applies and all three rules are listed.
        assertEquals(3, Host.openList(RULES).rows().size());
    }

    @Test
    void specifiedSharingNeedsEnabledRulesAndSharesThemThroughThePlansPicked() {
        DynamicObject on = save(RULES, "number", "R1", "enable", "1");
        DynamicObject off = save(RULES, "number", "R2", "enable", "0");
        DynamicObject plan = save("tctb_jtgz_shareplan", "number", "S1");
        ListView list = Host.openList(RULES);
        // A selection that includes a disabled rule is refused as a whole: a message is shown and
        // no picker form opens.
        list.select(on.getPkValue(), off.getPkValue());
        list.invokeOperation("specified_sharing");
        assertEquals("只有可用的数据才能指定共享方案，请重新选择。", list.messages().get(0));
        assertTrue(list.shownForms().isEmpty());

        list.select(on.getPkValue());
        list.invokeOperation("specified_sharing");
        // With only the enabled rule selected, the operation opens a list of share plans so one
        // can be picked.
        assertEquals("tctb_jtgz_shareplan", ((ListShowParameter) list.shownForms().get(0)).getBillFormId());
        // Closing that child with the plan's key as the picked row writes the selected rule into
        // the plan's ruleentity and adds a success message.
        list.closeChild(picked(plan.getPkValue()));
        assertEquals(Collections.singletonList(id(on)), sharedRules("tctb_jtgz_shareplan", plan));
        assertEquals("指定共享方案成功。", list.messages().get(1));

        // Key 999 matches no plan, so the third message reports it and names the key; the message
        // text is also passed as the assertion's failure text.
        list.closeChild(picked(999L));
        assertTrue(list.messages().get(2).contains("共享方案999不存在"), list.messages().get(2));
    }
}
