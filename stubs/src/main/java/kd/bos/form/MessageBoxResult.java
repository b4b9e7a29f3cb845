// Stand-in for the platform's enum MessageBoxResult.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
