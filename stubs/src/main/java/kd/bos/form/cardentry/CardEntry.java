// Stand-in for the platform's card entry: an entry shown as cards, with the selected card and per-card
// visibility of the card's child controls.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new HashMap<>();

    /** Reports a selection change to the select-rows listeners, as the client does. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        for (SelectRowsEventListener l : new ArrayList<>(getSelectRowsListeners())) {
            l.selectRowsChange(new SelectRowsEvent(this, newRows, oldRows));
        }
    }

    /** Selects the card of the row; -1 selects none. */
    public void selectCard(int row) {
        selectRows(row < 0 ? new int[0] : new int[] {row});
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.put(row + "/" + key, visible);
        }
    }

    public boolean isChildVisible(int row, String key) {
        return childVisible.getOrDefault(row + "/" + key, true);
    }
}
