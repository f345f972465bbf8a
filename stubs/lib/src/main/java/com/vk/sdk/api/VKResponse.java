// Stand-in for the VK Android SDK: its login is a sign-in service and it only talks to VK's own host; requests go to
// the stand-in server at the vk_api_url setting. Only the members this app calls.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    /** The whole reply, with its top-level "response". */
    public JSONObject json;

    public VKResponse(JSONObject json) {
        this.json = json;
    }
}
