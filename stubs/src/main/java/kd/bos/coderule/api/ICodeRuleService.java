// Stand-in for the platform's code rule service contract.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    /** The next number of the entity's code rule for the data. */
    String readNumber(String entityNumber, DynamicObject data, String orgId);
}
