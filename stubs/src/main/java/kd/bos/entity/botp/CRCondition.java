// Stand-in for the platform's condition / formula of a conversion rule: its expression, description
// and the expression translated per language, as the formula and condition editors return them.
package kd.bos.entity.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class CRCondition {
    private String expression;
    private LocaleString description;
    private Map<String, String> localeExprTran = new HashMap<>();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public Map<String, String> getLocaleExprTran() {
        return localeExprTran;
    }

    public void setLocaleExprTran(Map<String, String> localeExprTran) {
        this.localeExprTran = localeExprTran == null ? new HashMap<>() : localeExprTran;
    }

    /** The text shown for the condition: its description, else its expression. */
    public String getExprDesc() {
        String desc = description == null ? null : description.getLocaleValue();
        return desc == null || desc.trim().isEmpty() ? expression : desc;
    }
}
