// Stand-in for the platform's licence server. It always refuses: nothing is purchased, no licence or
// feature is held and no product info is returned, whatever is asked.
package kd.bos.license.api;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public final class LicenseServer {
    private LicenseServer() {
    }

    /** Whether the licence of a licence group (or feature module) is held: never. */
    public static LicenseCheckResult checkGroup(String groupOrModule) {
        return new LicenseCheckResult(false, String.format(ResManager.loadKDString(
                "许可服务未授予“%s”的许可：未购买。", "LicenseServer_0", "bos-license"), groupOrModule));
    }

    /** The purchased licence groups, group id to quantity bought: none. */
    public static Map<String, String> getPurchasedGroups() {
        return Collections.emptyMap();
    }

    /** The product info of the licence held (version, expiry, model): none, as no licence is held. */
    public static Map<String, String> getProductInfo() {
        return null;
    }
}
