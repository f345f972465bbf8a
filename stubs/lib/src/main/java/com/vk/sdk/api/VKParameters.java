// Stand-in for the VK Android SDK: its login is a sign-in service and it only talks to VK's own host; requests go to
// the stand-in server at the vk_api_url setting. Only the members this app calls.
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {

    /** Builds parameters from alternating keys and values. */
    public static VKParameters from(Object... keyValuePairs) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            parameters.put(String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1]);
        }
        return parameters;
    }
}
