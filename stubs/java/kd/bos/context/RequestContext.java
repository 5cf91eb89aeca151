// Stand-in for the host platform's request context: the tenant, account and user bound to the current thread.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private String tenantId;
    private String accountId;
    private String userId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext create() {
        RequestContext ctx = new RequestContext();
        CURRENT.set(ctx);
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public long getCurrUserId() { return userId == null ? 0L : Long.parseLong(userId); }
    public long getOrgId() { return orgId; }
}
