/*
 * Stand-in for the Kingdee Cosmic platform: the current user, from the request context.
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
