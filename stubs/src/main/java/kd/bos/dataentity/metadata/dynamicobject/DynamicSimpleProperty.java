// Stand-in for the platform's simple (scalar) property.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        setName(name);
        setPropertyType(propertyType);
        setDefValue(defaultValue);
    }
}
