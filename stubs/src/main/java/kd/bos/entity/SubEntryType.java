// Stand-in for the platform's sub-entry (row under a row) type.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
