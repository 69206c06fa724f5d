// Stand-in for the host platform's API: app parameters per org (kept by the stand-in).
package kd.bos.servicehelper.parameter;

import kd.bos.orm.DataStore;

public class AppParameterServiceHelper {

    // The value of an app's parameter for an org, null when unset.
    public static Object getParameter(String appId, long orgId, String key) {
        return DataStore.APP_PARAMETERS.get(appId + "/" + orgId + "/" + key);
    }

    // Stand-in extra: sets an app's parameter for an org.
    public static void setParameter(String appId, long orgId, String key, Object value) {
        DataStore.APP_PARAMETERS.put(appId + "/" + orgId + "/" + key, value);
    }
}
