/*
 * Carries the identity and environment of one request (tenant, account, user, session, language,
 * client, trace id, transaction ids, timeout context) in a per-thread slot. A static initializer
 * registers a Lang holder, so language lookups anywhere resolve to the language of the context
 * bound to the current thread. Contexts come only from create, copy or copyAndSet, and the private
 * constructor can refuse customer callers when security is enabled. set() first reconciles trace
 * ids, so on http or RpcRequest threads a newly installed context reuses the trace id already
 * bound there. Optionally it records stacks that show where the context, the tenant id and the
 * account id were set. The tenant id, account id, user id, login org and tenantInfo can each be
 * written only once.
 */
package kd.bos.context;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

import kd.bos.audit.Audit;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.debug.DebugInfo;
import kd.bos.lang.Lang;
import kd.bos.lang.LangHolder;
import kd.bos.security.KDCallerInfo;
import kd.bos.security.KDReflection;
import kd.bos.tenant.TenantInfo;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.resource.Resources;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SdkPublic
public final class RequestContext implements Serializable {

    private static Logger log = LoggerFactory.getLogger(RequestContext.class);   
	
	public static final String key_tenantId = "tenantId";
	public static final String key_userId = "userId";
	public static final String key_userName = "userName";
	public static final String key_userOpenId = "userOpenId";
	public static final String key_userType = "userType";
	public static final String key_orgId = "orgId";
	public static final String key_loginTime = "loginTime";
	public static final String key_loginIP = "loginIP";
	public static final String key_sandboxId = "sandboxId";
	public static final String key_uId = "uid";
	public static final String key_requestId = "requestId";
	public static final String key_client = "client";
	public static final String key_userAgent = "userAgent";
	public static final String key_clientUrl = "clientUrl";
	
	//人工操作标记
	public static final String MANUAL_STRING = "MA";
	
	private static final long serialVersionUID = 6680111403720606502L;
	/**
	 * Placeholder that convertTenantURL replaces with tenantCode.
	 */
	private static final String keyword_tenantCode = "{tenantCode}";

	/**
	 * Unlike KdtxRequestContext, get() here never creates a context, so this slot can be empty and
	 * callers must handle null or use getOrCreate.
	 */
	private static final ThreadLocal<RequestContext> current = new ThreadLocal<RequestContext>();
	
	/**
	 * 保存当前request变量的堆栈，用于排查节点租户ID变化问题。
	 */
	private static final ThreadLocal<Exception[]> currentSetStack = new ThreadLocal<Exception[]>();
	/**
	 * System property read on every check. When it is "true", an ignored or overridden trace id is
	 * logged as a warning together with the caller's stack.
	 */
	private final static String traceIdLogEnable = "gov.trace.traceid.log.enable";
	/**
	 * 是否记录堆栈。默认关闭
	 */
	private static boolean logSetStack = false;
	
	private String /** 请求ID */requestId;
	/** 跟踪生成的唯一ID */
	private String traceId;
	
	private String /** 沙盒ID */sandboxId;
	private String /** cli:standard */client;
	private String userAgent;
	
	private String globalSessionId;
	private String localSessionId;
	
	private String /** tenant id */tenantId;
	private String tenantCode;
	private String userId;
	private long orgId;
	
	private String userName;
	private String userOpenId;
	private String userType;
	private String clientFullContextPath;
	private String clientContextPath;
	private String clientUrl;
	private String queryString;
	private Lang lang;
	
	private TenantInfo tenantInfo;
	
	private String loginIP;
	private String loginTime;
	
	private DebugInfo debugInfo;
	private Audit audit;
	private String /** 应用id */yzjAppId;
	private String /** 应用ticket */yzjAppTicket;

	/**
	 * 事务xid
	 */
	private String xid;
	/**
	 * 事务id的步骤
	 */
	private int xidStep;
	
	private String /** 账号ID */accountId;
	
	/** 用户ID */
	private String uid;
	
	/**
	 * 登录时选择的组织
	 */
	private String loginOrg;
	
	private String tccTransactionId;
	
	private String tccBranchId;
	
	/**
	 * 会计公司ID，保存的是整数字符串。
	 */
	private String accCompanyId;
	
	/**
	 * 3方应用的appId
	 */
	private String api3rdAppId;
	
	/**
	 * 业务合作伙伴ID
	 */
	private Long bizPartnerId;
	
	/**
	 * 客户端图片服务器
	 */
	private String clientImageServer;
	/**
	 * 操作方式
	 */
	private String operationType;
	/**
	 * 登录类型
	 */
	private String authType;
	/**
	 * 请求超时上下文
	 */
	private RequestTimeoutContext requestTimeoutContext;
	
	static {
		// Registered once at class load, so Lang resolution depends on this class having been
		// loaded.
		Lang.setHolder(new LangHolder() {

			@Override
			public Lang get() {
				RequestContext ctx = RequestContext.get();
				// RequestContext.get() does not create a context, so a thread with none bound
				// falls back to the default language.
				return ctx == null ? Lang.defaultLang() : ctx.getLang();
			}
		});
		
		// 监听配置项
		ConfigurationUtil.observeBoolean("requestContext.logSetStack", logSetStack, v -> logSetStack = (Boolean) v);
	}
	
	private RequestContext() {
		// When security is on, finds the first caller outside RequestContext and
		// RequestContextCreator. If it is a customer class, creation fails with a message naming
		// that class and method. Because every factory and copy method goes through here, they
		// fail the same way.
		if (KDReflection.isEnableSecurity()) {
			 KDCallerInfo caller = KDReflection.getCallerClassUntilNot(RequestContext.class, RequestContextCreator.class);
			 if (KDReflection.isCustomerClass(caller.getCallerClass())) {
					String msg = Resources.getString("禁止创建RequestContext: ", "RequestContext_0", "bos-framework")
						+ caller.getCallerClass().getName() + "#" 
						+ KDReflection.getCallerMethodName(caller.getCallStackDepth());
					throw KDReflection.securityException(msg);
			 }
		}
	}

	/**
	 * 通常在创建新的上下文时使用
	 * @param rc 已知的上下文
	 * @return 创建的新的上下文
	 */
	public static RequestContext copy(RequestContext rc) {
		// Built detached. Fields are assigned directly, which skips the write-once checks and the
		// traceId guard in the setters. Object fields such as tenantInfo, debugInfo and lang are
		// shared by reference.
		RequestContext copy = create(false);
		if (rc != null) {
			copy.requestId = rc.requestId;
			copy.traceId = rc.traceId;
			copy.sandboxId = rc.sandboxId;
			copy.client = rc.client;
			copy.userAgent = rc.userAgent;
			copy.globalSessionId = rc.globalSessionId;
			copy.localSessionId = rc.localSessionId;
			copy.tenantId = rc.tenantId;
			copy.tenantCode = rc.tenantCode;
			copy.userId = rc.userId;
			copy.orgId = rc.orgId;
			copy.userName = rc.userName;
			copy.userOpenId = rc.userOpenId;
			copy.userType = rc.userType;
			copy.clientFullContextPath = rc.clientFullContextPath;
			copy.clientContextPath = rc.clientContextPath;
			copy.clientUrl = rc.clientUrl;
			copy.queryString = rc.queryString;
			copy.lang = rc.lang;
			copy.tenantInfo = rc.tenantInfo;
			copy.loginIP = rc.loginIP;
			copy.loginTime = rc.loginTime;
			copy.debugInfo = rc.debugInfo;
			copy.yzjAppId = rc.yzjAppId;
			copy.yzjAppTicket = rc.yzjAppTicket;
			copy.accountId = rc.accountId;
			copy.uid = rc.uid;
			copy.tccTransactionId = rc.tccTransactionId;
			copy.tccBranchId = rc.tccBranchId;
			copy.accCompanyId = rc.accCompanyId;
			copy.api3rdAppId = rc.api3rdAppId;
			copy.operationType = rc.operationType;
			copy.bizPartnerId = rc.bizPartnerId;
			// xid, xidStep, loginOrg, clientImageServer, audit and requestTimeoutContext are not
			// carried over and start at their defaults in the copy.
			copy.authType = rc.authType;

		}
		return copy;
	}

	public static RequestContext copyAndSet(RequestContext rc) {
		RequestContext copy = copy(rc);
		// The fresh trace id is set before set(), and on http or RpcRequest threads
		// bindCurrentTraceId inside set() may still replace it with the trace id of the context
		// already bound.
		copy.traceId = TraceIdUtil.createTraceIdString();
		set(copy);
		//绑定到线程上
		RequestContextThreadBinder.bind(copy);
		return copy;
	}

	public static RequestContext create() {
		return create(true);
	}
	
	public static RequestContext create(boolean setCurrent) {
		RequestContext rc = new RequestContext();
		if (setCurrent) {
			set(rc);
		}
		return rc;
	}
	
	public static RequestContext get() {
		return current.get();
	}
	
	public static RequestContext getOrCreate() {
	    // Lazily creates and installs a context if the thread has none, so the result is never
	    // null.
	    RequestContext rc = get();
	    if (rc == null) {
	       rc = create();
	    }
	    return rc;
	}
	
	public static void set(RequestContext rc) {
		// Must run before current.set, because it compares against the context still bound to this
		// thread. After installation, when logging is on, a stack is stored in slot 0 of
		// currentSetStack, and slots 1 and 2 start empty for setTenantId and setAccountId.
		bindCurrentTraceId(rc);
		current.set(rc);
		
		// 记录租户ID/账号ID/堆栈
		if (logSetStack && rc != null) // 当前线程本地变量
			currentSetStack.set(new Exception[] { new Exception("RequestContext.set: tenantId=" + rc.getTenantId() + ", accountId=" + rc.getAccountId()), null, null });
		
	}
	
	/**
	 * Rewrites rc's trace id only when rc and the bound context both have non-null trace ids, they
	 * differ, and the thread name starts with "http" or contains "RpcRequest". For example, bound
	 * "T1" and rc "T2" on thread "http-nio-1" gives rc "T1", while on "pool-1" rc keeps "T2".
	 */
	private static void bindCurrentTraceId(RequestContext rc) {
		// 传入参数为空
		if (rc == null) {
			return;
		}
		// 当前上下文为空
		if (RequestContext.current.get() == null) {
			return;
		}
		String currentTraceId = RequestContext.current.get().getTraceId();
        if (currentTraceId == null || rc.getTraceId() == null) {
        	return;
        }
        String currentThreadName = Thread.currentThread().getName();
        // 仅处理Http或Rpc请求线程
        if (!currentThreadName.startsWith("http") && !currentThreadName.contains("RpcRequest")) {
        	return;
        }
        // Http或Rpc请求复用当前traceId
		if (!currentTraceId.equals(rc.getTraceId())) {
			if (Boolean.parseBoolean(System.getProperty(traceIdLogEnable, "false"))) {
				log.warn("当前bindCurrentTraceId方法中TraceId为 {},当前Http或Rpc请求已经存在上下文,traceId复用当前的，调用堆栈为：",
						currentTraceId,new Exception());
			}
			rc.setTraceId(currentTraceId);
		}
	}
	
	public static String getSetStack() {
		// Null unless logging was on when set() last ran on this thread. Slot 0 holds the set()
		// stack, slot 1 the setTenantId stack and slot 2 the setAccountId stack.
		Exception[] es = currentSetStack.get();
		if (es != null) {
			StringBuilder sb = new StringBuilder(8192);
			sb.append("\n#set\n").append(getStack(es[0]));
			if (es[1] != null)
				sb.append("\n#setTentantId\n").append(getStack(es[1]));
			if (es[2] != null)
				sb.append("\n#setAccountId\n").append(getStack(es[2]));
			return sb.toString();
		}
		return null;
	}
	
	private static String getStack(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String s = sw.toString();
		// Each trace is cut to 2048 chars, so three sections plus headers stay near the builder's
		// initial 8192 capacity.
		if (s.length() > 2048) // 限制堆栈长度
			s = s.substring(0, 2048);
		return s;
	}

	@SdkInternal
	public int getXidStep() {
		return xidStep;
	}

	@SdkInternal
	public void setXidStep(int xidStep) {
		this.xidStep = xidStep;
	}

	@SdkInternal
	public String getXid() {
		return xid;
	}

	@SdkInternal
	public void setXid(String xid) {
		this.xid = xid;
	}

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
    	// The new value is ignored when this context already has a trace id, the thread is an http
    	// or RpcRequest thread, and the value differs from both the stored trace id and the
    	// thread's current trace id from TraceIdUtil. In every other case it is stored, including
    	// on other threads and when no trace id was set yet.
    	String currentThreadName = Thread.currentThread().getName();
    	String currentThreadTraceId = TraceIdUtil.getCurrentTraceIdString();
    	// RequestContext已存在traceId并且来自http/RPC请求，则traceId复用，不可修改
    	if (this.traceId != null
        		&& (currentThreadName.startsWith("http") || currentThreadName.contains("RpcRequest"))
        		&& !this.traceId.equals(traceId) && !currentThreadTraceId.equals(traceId)) {
        	if (Boolean.parseBoolean(System.getProperty(traceIdLogEnable, "false"))) {
				log.warn("当前SetTraceId方法,currentTraceId为 {},paramTraceId为 {},当前Http或Rpc请求上下文已存在TraceId,调用setTraceId方法无效,调用堆栈为：",this.traceId,traceId,
						new Exception());
        	}
        } else {
        	this.traceId = traceId;
        }
    }

    public String getUserOpenId() {
        return userOpenId;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @SdkInternal
    public boolean isSandbox() {
        // Always false, whatever the account or sandbox setting.
        return false;
    }

    /**
     * return accountId,兼容性这里保留了这个外观
     */
    @Deprecated
    @SdkInternal
    public String getSandboxId() {
        // There is no separate sandbox value. Reads return the account id, and setSandboxId
        // discards its argument.
        return getAccountId();
    }

    /**
     * @deprecated 忽略本次设置
     */
    @Deprecated
    @SdkInternal
    public void setSandboxId(String sandboxId) {
        // nothing to do
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    @SdkInternal
    public String getLocalSessionId() {
        return localSessionId;
    }

    @SdkInternal
    public void setLocalSessionId(String localSessionId) {
        this.localSessionId = localSessionId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        // Write-once: any second call throws, even with the same value. Because the check is on
        // non-null, a first call with null still allows a later real value.
        if (this.tenantId != null) {
            throw new RuntimeException("Can't reset the tenantId.");
        }
        this.tenantId = tenantId;
        // Fills slot 1 only if set() recorded a stack on this thread while logging was on.
        if (logSetStack && currentSetStack.get() != null)
			currentSetStack.get()[1] = new Exception("setTenantId=" + tenantId);
    }

    @Deprecated
    @SdkInternal
    public String getUserId() {
		return userId;
	}

    @SdkInternal
	public void setUserId(String userId) {
	    	if (this.userId != null) {
	    		throw new RuntimeException("Can't reset the userId.");
	    	}
		this.userId = userId;
	}

	public long getCurrUserId() {
        if (userId == null) {
            // Fixed fallback used when no user id is set. Otherwise userId must hold a decimal
            // long, or parseLong throws NumberFormatException.
            return -101101L;
        }
        return Long.parseLong(userId);
    }

    public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getClientUrl() {
		return clientUrl;
	}

	public void setClientUrl(String clientUrl) {
		this.clientUrl = clientUrl;
	}
	
	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	// full-context-path
    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }

    @SdkInternal
    @Deprecated
    public String getClientContextPath() {
        return clientContextPath;
    }

    @SdkInternal
    @Deprecated
    public void setClientContextPath(String clientContextPath) {
        this.clientContextPath = clientContextPath;
    }
    
    public String getAccCompanyId() {
		return accCompanyId;
	}

	public void setAccCompanyId(String accCompanyId) {
		this.accCompanyId = accCompanyId;
	}

	@SdkInternal
    @Deprecated
    public String getId() {
        // Reads the tenantInfo field directly rather than through getTenantInfo, so tenantInfo
        // must already be set or lazily built, or a NullPointerException follows. The same holds
        // for setId, getName, setName, getTenantOrgid, hashCode and equals.
        return tenantInfo.getId();
    }

    @SdkInternal
    @Deprecated
    public void setId(String id) {
        tenantInfo.setId(id);
    }

    @SdkInternal
    @Deprecated
    public String getName() {
        return tenantInfo.getName();
    }

    @SdkInternal
    @Deprecated
    public void setName(String name) {
        tenantInfo.setName(name);
    }

    @Deprecated
    @SdkInternal
    public String getTenantOrgid() {
        // Resolves the Account from this context's accountId together with the tenant id and
        // returns its org number.
        Account account = AccountUtils.getCorrectAccount(accountId, tenantInfo.getId());
        return account.getYzjOrgNo();
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgid) {
        orgId = orgid;
    }

    @Override
    @SdkInternal
    public int hashCode() {
        // Hash and equality depend only on tenantInfo, so two contexts for the same tenant with
        // different users are equal.
        return tenantInfo.hashCode();
    }

    public Lang getLang() {
        if (lang == null) {
            lang = Lang.defaultLang();
        }
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public TenantInfo getTenantInfo() {
        if (tenantInfo == null) {
            // Uses tenantId as both arguments. Once this lazy instance exists, setTenantInfo
            // throws, so calling getTenantInfo or toString before setTenantInfo blocks that later
            // set.
            tenantInfo = new TenantInfo(tenantId, tenantId);
        }
        return tenantInfo;
    }

    public void setTenantInfo(TenantInfo tenantInfo) {
    	if (this.tenantInfo != null) {
            throw new RuntimeException("Can't reset the tenantInfo.");
        }
        this.tenantInfo = tenantInfo;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    @Override
    @SdkInternal
    public boolean equals(Object obj) {
        return obj instanceof RequestContext && tenantInfo.equals(((RequestContext) obj).tenantInfo);
    }

    @Override
    public String toString() {
        return getTenantInfo().toString();
    }

    @SdkInternal
    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    @SdkInternal
    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    @SdkInternal
    public Audit getAudit() {
    	if (audit == null) {
    		// Built once from the traceId current at the first call. Later trace id changes do not
    		// reach it.
    		audit = new Audit(traceId);
    	}
        return audit;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getYzjAppId() {
        return this.yzjAppId;
    }

    public void setYzjAppId(String yzjAppId) {
        this.yzjAppId = yzjAppId;
    }

    public String getYzjAppTicket() {
        return this.yzjAppTicket;
    }

    public void setYzjAppTicket(String yzjAppTicket) {
        this.yzjAppTicket = yzjAppTicket;
    }

	public String getTenantCode() {
		return tenantCode;
	}

	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}

	public String convertTenantURL(String url) {
		// Replaces every occurrence of the placeholder. For example, tenantCode "t1" turns
		// "/{tenantCode}/api" into "/t1/api". With no tenantCode the URL is returned unchanged.
		if (tenantCode != null && url.contains(keyword_tenantCode)) {
			return url.replace(keyword_tenantCode, tenantCode);
		}

		return url;
	}

	public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
    	// Write-once, like tenantId. If set() recorded a stack on this thread while logging was
    	// on, this set fills slot 2 of currentSetStack.
    	if (this.accountId != null) {
    		throw new RuntimeException("Can't reset the accountId.");
    	}
    	this.accountId = accountId;
    	if (logSetStack && currentSetStack.get() != null)
    		currentSetStack.get()[2] = new Exception("setAccountId=" + accountId);
    }

    @SdkInternal
	public String getUid() {
		return uid;
	}

    @SdkInternal
	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getLoginOrg() {
		return loginOrg;
	}

	public void setLoginOrg(String loginOrg) {
	    	// Write-once. A second non-null-guarded set throws.
	    	if (this.loginOrg != null) {
	    		throw new RuntimeException("Can't reset the loginOrg.");
	    	}
		this.loginOrg = loginOrg;
	}

	@SdkInternal
	public String getTccBranchId() {
		return tccBranchId;
	}

	@SdkInternal
	public void setTccBranchId(String tccBranchId) {
		this.tccBranchId = tccBranchId;
	}

	public String getApi3rdAppId() {
		return api3rdAppId;
	}

	public void setApi3rdAppId(String api3rdAppId) {
		this.api3rdAppId = api3rdAppId;
	}
	
	public Long getBizPartnerId() {
		return bizPartnerId;
	}

	public void setBizPartnerId(Long bizPartnerId) {
		this.bizPartnerId = bizPartnerId;
	}

	@SdkInternal
	public String getClientImageServer() {
		return clientImageServer;
	}

	@SdkInternal
	public void setClientImageServer(String clientImageServer) {
		this.clientImageServer = clientImageServer;
	}

	@SdkInternal
	public String getTccTransactionId() {
		return tccTransactionId;
	}

	@SdkInternal
	public void setTccTransactionId(String tccTransactionId) {
		this.tccTransactionId = tccTransactionId;
	}

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}

	@SdkInternal
	public String getAuthType() {
		return authType;
	}

	@SdkInternal
	public void setAuthType(String authType) {
		this.authType = authType;
	}
	
	public RequestTimeoutContext getRequestTimeoutContext() {
		return requestTimeoutContext;
	}
	/* 如果当前线程存在RequestTimeoutContext, 非null，则以当前的RequestTimeoutContext为准。
	 * 否则设置为传入的值。*/
	public void setRequestTimeoutContext(RequestTimeoutContext requestTimeoutContext) {
		// Because the thread's current timeout context wins, the argument, null included, takes
		// effect only when no timeout context is bound to this thread.
		RequestTimeoutContext currentContext = RequestTimeoutContext.get();
		if (currentContext == null) {
			this.requestTimeoutContext = requestTimeoutContext;
		} else {
			this.requestTimeoutContext = currentContext;
		}
	}
}
