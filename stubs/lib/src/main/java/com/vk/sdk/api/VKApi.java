// Stand-in for the VK Android SDK: its login is a sign-in service and it only talks to VK's own host; requests go to
// the stand-in server at the vk_api_url setting. Only the members this app calls.
package com.vk.sdk.api;

public class VKApi {

    public static Groups groups() {
        return new Groups();
    }

    public static Users users() {
        return new Users();
    }

    public static class Groups {
        public VKRequest getById(VKParameters parameters) {
            return new VKRequest("groups.getById", parameters);
        }

        public VKRequest getMembers(VKParameters parameters) {
            return new VKRequest("groups.getMembers", parameters);
        }
    }

    public static class Users {
        public VKRequest search(VKParameters parameters) {
            return new VKRequest("users.search", parameters);
        }
    }
}
