// Stand-in for the platform's field property FlexProp.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {}
