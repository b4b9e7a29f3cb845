// Stand-in for the platform's tree sub-entry grid: the sub-entry rows of the current row, collapsed or not.
package kd.bos.form.control;

public class TreeSubEntryGrid extends TreeEntryGrid {
}
