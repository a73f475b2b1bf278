package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import java.util.HashMap;

/**
 * Authorization delegate
 */
public abstract class KSAuthDelegate {
    /**
     * you need to implement this method and return action/params
     * for custom authorization requests
     *
     * @return Response object with action and params
     */
    public abstract Response resolveCustomAuthorizationWithHandler();


    public static class Response {
        private String action;
        private HashMap<String, String> authParams;

        public Response(String action, HashMap<String, String> authParams) {
            this.action = action;
            this.authParams = authParams;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public HashMap<String, String> getAuthParams() {
            return authParams;
        }
    }
}
