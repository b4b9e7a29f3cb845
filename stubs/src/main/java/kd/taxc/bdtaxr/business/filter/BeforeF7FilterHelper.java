// Replacement for the sibling module kd.taxc.bdtaxr: filters of the business-dimension F7 of a tax category.
package kd.taxc.bdtaxr.business.filter;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

public class BeforeF7FilterHelper {
    /** Offers the dimensions of the tax category used in the scene (e.g. "sjjt"). */
    public static void beforeF7SelectEvent(BeforeF7SelectEvent evt, IFormView view, Long taxCategoryId, String scene) {
        evt.getCustomQFilters().add(new QFilter("taxtype", "=", taxCategoryId));
        evt.getCustomQFilters().add(new QFilter("scene", "=", scene));
    }
}
