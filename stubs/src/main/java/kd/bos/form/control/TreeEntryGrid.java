// Stand-in for the platform's tree entry grid: an entry grid whose rows nest by parent id, collapsed or not.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse;

    public void setCollapse(Boolean collapse) {
        this.collapse = Boolean.TRUE.equals(collapse);
    }

    public boolean isCollapse() {
        return collapse;
    }
}
