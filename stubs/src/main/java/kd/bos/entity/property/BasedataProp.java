// Stand-in for the platform's basedata field property: a reference to an object of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;

    public BasedataProp() {
        setPropertyType(kd.bos.dataentity.entity.DynamicObject.class);
    }

    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = kd.bos.host.Metadata.get(baseEntityId).getEntityType();
        }
        return complexType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
