// Stand-in for the platform's field property GroupProp.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {}
