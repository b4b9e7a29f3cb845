// Stand-in for the platform's listener of grid cells being packed for display.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
