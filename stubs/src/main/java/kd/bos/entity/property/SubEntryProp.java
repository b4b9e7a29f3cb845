// Stand-in for the platform's field property SubEntryProp.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {}
