// Stand-in for the host platform: RequestContext, written from its callers.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;
import kd.bos.tenant.TenantInfo;

/**
 * Who is asking, per thread: user, org, tenant, account, trace. A test sets the current one with the setters on
 * {@code RequestContext.getOrCreate()} or with {@link #set(RequestContext)}.
 */
public class RequestContext implements Cloneable, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private String userId = "1";
    private String userName = "administrator";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String client = "web";
    private String loginIP = "127.0.0.1";
    private String traceId = UUID.randomUUID().toString();
    private String requestId = UUID.randomUUID().toString();
    private String queryString = "";
    private transient Lang lang;

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** Sets a copy of {@code rc} as this thread's context and returns it. */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = rc == null ? new RequestContext() : rc.copy();
        CURRENT.set(copy);
        return copy;
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public TenantInfo getTenantInfo() {
        return new TenantInfo(tenantId, tenantId);
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /** The request's language (zh_CN when none is set). */
    public Lang getLang() {
        return lang == null ? Lang.zh_CN : lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
