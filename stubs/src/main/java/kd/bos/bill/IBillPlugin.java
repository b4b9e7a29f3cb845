// Stand-in for the platform's bill plugin marker.
package kd.bos.bill;

public interface IBillPlugin {
}
