// Stand-in for the platform's enum ConfirmTypes.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Exit, Wait
}
