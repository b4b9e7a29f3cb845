// Stand-in for the platform's app metadata cache: an app is known by a metadata file named by its number.
package kd.bos.entity;

import kd.bos.host.Metadata;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        if (!Metadata.exists(appNumber)) {
            throw new IllegalArgumentException("Unknown app " + appNumber);
        }
        return new AppInfo(Metadata.get(appNumber).getJson().getString("id"), appNumber);
    }
}
