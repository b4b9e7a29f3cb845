// Stand-in for the platform's event before a form operation runs; cancelling stops it.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    private String cancelMessage;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
