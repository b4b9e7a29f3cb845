// Stand-in for the platform's entry rows selection listener.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRows(SelectRowsEvent evt) {
    }

    default void selectRowsChange(SelectRowsEvent evt) {
        selectRows(evt);
    }
}
