// Stand-in for the platform's field property OrgProp.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {}
