// Stand-in for the platform's control: a key on a view, keeping its state (visible, enabled per row,
// caption, custom properties) and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private boolean visible = true;
    private boolean enable = true;
    private final Map<Integer, Boolean> rowEnable = new HashMap<>();
    private final Map<String, Object> properties = new HashMap<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Shows or hides the control (in a grid, the cell being packaged). */
    public void setVisible(String key, boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    /** Whether the control is enabled in the row (-1: for the whole control). */
    public boolean isEnable(int row) {
        return row < 0 ? enable : rowEnable.getOrDefault(row, enable);
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        rowEnable.clear();
    }

    public void setEnable(boolean enable, int row) {
        if (row < 0) {
            setEnable(enable);
        } else {
            rowEnable.put(row, enable);
        }
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setCaption(Object caption) {
        properties.put("caption", caption);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** The user clicks the control. */
    public void click() {
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }
}
