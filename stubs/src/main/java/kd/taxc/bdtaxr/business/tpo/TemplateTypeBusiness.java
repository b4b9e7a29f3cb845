// Replacement for the sibling module kd.taxc.bdtaxr: template types (tpo_templatetype) of declarations.
package kd.taxc.bdtaxr.business.tpo;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TemplateTypeBusiness {
    /** Whether the template type of the number is one of the new (multi-table) templates. */
    public static boolean isNewTemplate(String templateType) {
        return QueryServiceHelper.exists("tpo_templatetype",
                new QFilter[] {new QFilter("number", "=", templateType), new QFilter("newtemplate", "=", Boolean.TRUE)});
    }
}
