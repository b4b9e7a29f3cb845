// Stand-in for the platform's attachment mark listener.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
}
