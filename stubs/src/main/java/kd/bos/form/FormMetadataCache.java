// Stand-in for the platform's form metadata cache: the list configuration of an entity with metadata.
package kd.bos.form;

import kd.bos.host.Metadata;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The entity's list configuration ("f7ListForm" of its metadata, else the plain F7 list), or null. */
    public static FormConfig getListFormConfig(String entityId) {
        if (!Metadata.exists(entityId)) {
            return null;
        }
        String f7 = Metadata.get(entityId).getJson().getString("f7ListForm");
        FormConfig config = new FormConfig();
        config.setF7ListFormId(f7 == null ? "bos_listf7" : f7);
        return config;
    }
}
