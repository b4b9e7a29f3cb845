// Stand-in for the platform's listener of cells being packaged for display.
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
