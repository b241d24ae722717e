/*
 * Stand-in for the host platform's request context: one current context, made on first use, whose
 * user the host sets.
 */
package kd.bos.context;

public class RequestContext {

    private static RequestContext current;

    private String userName;
    private long currUserId;

    public static synchronized RequestContext get() {
        if (current == null) {
            current = new RequestContext();
        }
        return current;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
