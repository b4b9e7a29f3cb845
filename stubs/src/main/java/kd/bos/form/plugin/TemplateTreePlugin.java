// Stand-in for the platform's tree list plugin base: the tree's toolbar and node events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class TemplateTreePlugin extends AbstractListPlugin {
    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
