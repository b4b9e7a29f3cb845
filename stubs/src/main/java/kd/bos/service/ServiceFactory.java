// Stand-in for the platform's service factory: the services run in-process; the code rule is a number sequence.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.host.Store;

public final class ServiceFactory {
    /**
     * Entity, data and org are all ignored, so codes follow no configured coding rule.
     */
    private static final ICodeRuleService CODE_RULE = (entity, data, orgId) -> String.valueOf(Store.nextId());

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T) CODE_RULE;
        }
        throw new IllegalArgumentException("No service " + type.getName());
    }
}
