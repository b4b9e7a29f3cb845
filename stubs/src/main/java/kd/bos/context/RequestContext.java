// Stand-in for the platform's request context: the session's user, org, tenant and language.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 0L;
    private String tenantId = "taxc-tenant";
    private String accountId = "taxc-account";
    private String userName = "user";

    public static RequestContext get() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserName() {
        return userName;
    }

    public Lang getLang() {
        // Always zh_CN in this stub, while the platform's context returns the session's language.
        return Lang.zh_CN;
    }

    /** The session's language. */
    public enum Lang {
        zh_CN, en_US
    }
}
