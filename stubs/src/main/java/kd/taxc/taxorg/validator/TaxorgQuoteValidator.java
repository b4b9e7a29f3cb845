// Replacement for the sibling module kd.taxc.taxorg: whether tax orgs are referenced by other records.
package kd.taxc.taxorg.validator;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxorgQuoteValidator {
    /** The first entity with a record that holds one of the tax orgs, or null when none does. */
    public static QuoteOrgEntityEnum validatorTaxOrgQuote(List<Long> orgIds) {
        for (QuoteOrgEntityEnum quote : QuoteOrgEntityEnum.values()) {
            if (QueryServiceHelper.exists(quote.getEntity(), new QFilter[] {new QFilter(quote.getOrgField(), "in", orgIds)})) {
                return quote;
            }
        }
        return null;
    }
}
