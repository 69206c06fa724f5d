/*
 * Reads one organisation's application parameter as a boolean.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.parameter.AppParameterServiceHelper;

/**
 * 应用参数
 */
public class TmcParameterHelper {

    /**
     * 组织的布尔型应用参数，未设置时为 false
     */
    public static boolean getAppBoolParameter(String appId, long orgId, String paramKey) {
        Object value = AppParameterServiceHelper.getParameter(appId, orgId, paramKey);
        // Any value whose text is not "true", ignoring case, also gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
