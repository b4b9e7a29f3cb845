// Stand-in for the platform's field property MainOrgProp.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {}
