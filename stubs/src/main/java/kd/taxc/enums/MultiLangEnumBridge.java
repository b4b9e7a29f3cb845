// Replacement for the sibling module kd.taxc.enums: a text with its resource id, loaded through ResManager.
package kd.taxc.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceID;
    private final String system;

    public MultiLangEnumBridge(String description, String resourceID, String system) {
        this.description = description;
        this.resourceID = resourceID;
        this.system = system;
    }

    public String getDescription() {
        return description;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, system);
    }
}
