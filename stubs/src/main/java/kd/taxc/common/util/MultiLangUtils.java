// Replacement for the sibling module kd.taxc.common: field captions in a given language.
package kd.taxc.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public final class MultiLangUtils {
    private MultiLangUtils() {
    }

    /** The caption in the language of the entity's field with the key ("entry.field" takes the last part), or null. */
    public static String getEntityKeyWithLang(String langName, MainEntityType entityType, String fieldKey) {
        String[] parts = fieldKey.split("\\.");
        IDataEntityProperty field = entityType.findProperty(parts[parts.length - 1]);
        LocaleString caption = field == null ? null : field.getDisplayName();
        if (caption == null) {
            return null;
        }
        return caption.get(langName) != null ? caption.get(langName) : caption.getLocaleValue();
    }
}
