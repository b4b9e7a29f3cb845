// Stand-in for the platform's value-by-conditions of a conversion rule, as the condition editor returns it.
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

public class CRValByConditions {
    private LocaleString description;

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
