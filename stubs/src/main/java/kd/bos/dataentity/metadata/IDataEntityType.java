// Stand-in for the platform's entity type contract.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    String getAlias();

    /** The type that holds this one (the main entity of an entry), or null. */
    IDataEntityType getParent();
}
