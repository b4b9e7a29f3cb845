// Stand-in for the platform's field property UserProp.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {}
