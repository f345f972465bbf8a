// Stand-in for the VK Android SDK: its login is a sign-in service and it only talks to VK's own host; requests go to
// the stand-in server at the vk_api_url setting. Only the members this app calls.
package com.vk.sdk.api;

/** A failed request: apiError is set when the server answered with an "error" object. */
public class VKError {
    public VKError apiError;
    public int errorCode;
    public String errorMessage;
    public VKRequest request;

    VKError(int errorCode, String errorMessage, VKRequest request) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.request = request;
    }

    @Override
    public String toString() {
        return "VKError{" + errorCode + ", " + errorMessage + (apiError != null ? ", api: " + apiError : "") + "}";
    }
}
