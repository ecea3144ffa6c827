/*
 * Builds absolute URLs for attachment download and preview, images, the message websocket and
 * account-scoped cookie paths, all from one base domain address. getDomainContextUrlByTenantCode
 * resolves that base. Unless enforcement is on, it tries a per-account system property, then the
 * client's full context path from the thread's RequestContext, and finally the global domain
 * property. It then fills the tenant-code placeholder, passes the address through
 * RevProxyUtil.addSlash and strips one trailing slash. Most builders call getDomainContextUrl,
 * which takes the tenant code from the current RequestContext, and then append a fixed endpoint
 * and the path.
 */
package kd.bos.url;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.UrlServiceForEreceipt;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.session.SessionKeys;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

@KSObject
public class UrlService {
	/**
	 * System property key for the global base address, also used as the suffix of per-account keys
	 * such as "acct1_domain.contextUrl".
	 */
	public static final String DOMAINURL = "domain.contextUrl";// url
	// 全域名地址
	public static final String DOMAINURL_ENFORCE = "domain.contextUrl.enforce";
	// 强制使用配置的域名地址，不从RequestContext中取
	public static final String DOMAINTENANTCODE = "domain.tenantCode";
	public static final String MOBILE_DOMAINURL = "mobile.domain.contextUrl";
	public static final String OLD_IMAGEFILESERVER = "fileserver";

	public static final String ATTACHMENTFILESERVER = "attachment.fileserver";

	public static final String IMAGEFILESERVER = "image.fileserver";

	private static final String TENANTCODE_PAYLOAD = "{tenantCode}";
	/**
	 * Regex form of the placeholder with escaped braces, because String.replaceAll treats its
	 * first argument as a regex; the plain form above is only used with contains.
	 */
	private static final String TENANTCODE_PAYLOAD_REGEX = "\\{tenantCode\\}";
	private static final String FILESERVER_CHECKAUTH_ENABLE = "fileserver.checkauth.enable";

	/**
	 * Ends in "path=/", so callers strip one leading slash from the path to avoid a doubled slash.
	 */
	private static final String ATTACHMENT_DOWNLOAD = "/attachment/download.do?path=/";

	private static final String IMAGE_DOWNLOAD = "attachment/downloadImage";
	
	private static Log logger = LogFactory.getLog(UrlService.class);
	
	/**
	 * 根据文件在文件服务器的存储路径获得文件的绝对路径
	 * 
	 * @param path 文件路径
	 * @return url
	 */
	public static String getAttachmentFullUrl(String path) {
		String domianUrl = getDomainContextUrl();
		// For example "/a/b.pdf" becomes "a/b.pdf", giving
		// "<domain>/attachment/download.do?path=/a/b.pdf"; a null path throws here before the
		// domain is checked.
		if (path.startsWith("/"))
			path = path.substring(1);
		if (domianUrl == null) {
			throw new RuntimeException("getDomainContextUrl is empty");
		}
		return domianUrl + ATTACHMENT_DOWNLOAD + path;
	}
	
	/**
	 * 获取附件下载绝对路径
	 * 例如：http://192.168.102.21:6002/h5/attachment/download.do?path=/R9EZA252V9S7.pdf
	 * 与 getAttachmentFullUrl 的区别是：path 原样拼接，不补前导斜杠
	 * 
	 * @param path 文件路径
	 * @return url
	 */
	public static String getAttachmentDownloadUrl(String path) {
		String domainUrl = getDomainContextUrl();
		if (domainUrl == null) {
			throw new RuntimeException("domain.contextUrl is empty");
		}
		// The path is appended unchanged: "/x.pdf" gives "path=/x.pdf" and "x.pdf" gives
		// "path=x.pdf".
		return domainUrl + "/attachment/download.do?path=" + path;
	}
	
	/**
	 * 获取附件预览地址
	 * @param path 文件路径
	 * @return url
	 */
	public static String getAttachmentPreviewUrl(String path){
		String domianUrl = getDomainContextUrl();
		if (path.startsWith("/"))
			path = path.substring(1);
		if (domianUrl == null) {
			throw new RuntimeException("getDomainContextUrl is empty");
		}
		return domianUrl + "/attachment/preview.do?path=/" + path;
	}

	public static String getAttachmentPrefixUrl() {
		String domianUrl = getDomainContextUrl();
		if (domianUrl == null) {
			throw new RuntimeException("getDomainContextUrl is empty");
		}
		return domianUrl + ATTACHMENT_DOWNLOAD;
	}

	@KSMethod
	public static String getDomainContextUrl() {
		// Without a RequestContext the tenant code is "", so the request-based sources are skipped
		// and only the global property can supply the address.
		if (RequestContext.get() != null) {
			return getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
		}
		return getDomainContextUrlByTenantCode("");
	}

	public static String getMobileDomainContextUrl() {
		// Needs a RequestContext on the current thread; unlike getDomainContextUrl, there is no
		// fallback when it is absent.
		return getMobileDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
	}

	public static String getMobileDomainContextUrlByTenantCode(String tenantCode) {
		String mobileDomainConfig = System.getProperty(MOBILE_DOMAINURL);
		// An unset or empty mobile property falls back to the web resolution, so by default mobile
		// and web bases are identical.
		if (mobileDomainConfig == null || mobileDomainConfig.length() == 0) {
			return getDomainContextUrlByTenantCode(tenantCode);
		}
		if (mobileDomainConfig.contains(TENANTCODE_PAYLOAD) && tenantCode != null) {
			mobileDomainConfig = mobileDomainConfig.replaceAll(TENANTCODE_PAYLOAD_REGEX, tenantCode);// NOSONAR
		}
		// 此处理方式还需要进一步优化,考虑代码执行的效率,不使用正则式？
		if (mobileDomainConfig.endsWith("/")) {
			// Only one trailing slash is removed, and unlike the web path no RevProxyUtil
			// normalisation is applied.
			mobileDomainConfig = mobileDomainConfig.substring(0, mobileDomainConfig.length() - 1);
		}
		return mobileDomainConfig;
	}

	public static String getDomainContextUrlByTenantCode(String tenantCode) {
		String domainUrl = "";
		
		String enforceString = System.getProperty(DOMAINURL_ENFORCE);
		//多域名情况下，不能采用属性的方式，每次请求需要在前端js中传脚本中传用户域名地址
		if(!"true".equalsIgnoreCase(enforceString)) {
			if (RequestContext.get() != null) {
				// 按当前账号id取对应的domain配置
        String accountId = getAccountId();
				// With an empty account id the key becomes "_domain.contextUrl".
				String accountDomain = System.getProperty(accountId + "_" + DOMAINURL);
				if (StringUtils.isNotEmpty(accountDomain)) {
					domainUrl = accountDomain;
				}else if (StringUtils.isNotEmpty(RequestContext.get().getClientFullContextPath())) {
					domainUrl = RequestContext.get().getClientFullContextPath();
				}
			}
		}

		if (StringUtils.isEmpty(domainUrl)) {
			// Can still be null when nothing is configured; that null is returned, and most
			// callers turn it into a RuntimeException.
			domainUrl = System.getProperty(DOMAINURL);
		}
		
		if(enableLog(tenantCode)) {
			logger.info("getDomainContextUrlByTenantCode" + domainUrl);
			logger.info("getDomainContextUrlByTenantCode" + tenantCode);
		}
		
		// With a null tenant code the placeholder stays in the returned address.
		if (StringUtils.isNotEmpty(domainUrl) && domainUrl.contains(TENANTCODE_PAYLOAD) && tenantCode != null) {
			domainUrl = domainUrl.replaceAll(TENANTCODE_PAYLOAD_REGEX, tenantCode);
		}
		
		if (StringUtils.isNotEmpty(domainUrl)) {
			//对地址信息进行补正
			domainUrl = RevProxyUtil.addSlash(domainUrl);
		}
		
		// 此处处理方式有待优化
		if (domainUrl != null && domainUrl.endsWith("/")) {
			domainUrl = domainUrl.substring(0, domainUrl.length() - 1);
		}
		
		if(enableLog(tenantCode)) {
			logger.info("getDomainContextUrlByTenantCode" + domainUrl);
		}
		
		return domainUrl;
	}

	public static String getWebSocketPreUrl() {
		String domainConfig = getDomainContextUrl();
		if (domainConfig == null) {
			return null;
		}
		if (domainConfig.startsWith("http:")) {
			domainConfig = domainConfig.replaceAll("http:", "ws:");
		} else if (domainConfig.startsWith("https:")) {
			domainConfig = domainConfig.replaceAll("https:", "wss:");
		}
		if (domainConfig.endsWith("/")) {
			domainConfig = domainConfig + "msgwatch/";
		} else {
			domainConfig = domainConfig + "/msgwatch/";
		}
		return domainConfig;
	}

	/**
	 * 根据文件在文件服务器的存储路径获得文件的绝对路径
	 * 
	 * @param path 文件路径
	 * @param nouse 未使用
	 * @return url
	 */
	public static String getAttachmentFullUrl(String path, String nouse) {
		// The second argument is ignored, so this behaves exactly like the one-argument overload.
		String domianUrl = getDomainContextUrl(nouse);
		if (path.startsWith("/"))
			path = path.substring(1);
		if (domianUrl == null) {
			throw new RuntimeException("getDomainContextUrl is empty");
		}
		return domianUrl + ATTACHMENT_DOWNLOAD + path;
	}

	public static String getAttachmentPrefixUrl(String nouse) {
		String domianUrl = getDomainContextUrl(nouse);
		if (domianUrl == null) {
			throw new RuntimeException("getDomainContextUrl is empty");
		}
		return domianUrl + ATTACHMENT_DOWNLOAD;
	}

	public static String getDomainContextUrl(String nouse) {
		return getDomainContextUrl();
	}

	public static String getTenantCode(HttpServletRequest request) {
		// Resolution order is the context's tenant code, then the domain.tenantCode property, then
		// a value derived from the request by RevProxyUtil.
		String tenantCode = null;
		RequestContext rc = RequestContext.get();
		if (rc != null) {
			tenantCode = rc.getTenantCode();
			if (tenantCode != null) {
				return tenantCode;
			}
		}
		tenantCode = System.getProperty(DOMAINTENANTCODE);
		if (tenantCode != null) {
			return tenantCode;
		}
		return RevProxyUtil.getTenantCode(request);
	}

	/**
	 * 根据文件在文件服务器的存储路径获得文件的绝对路径
	 * 
	 * @param path 文件路径
	 * @return url
	 */
	public static String getLegacyImageFullUrl(String path) {
		// Non-default image storage goes through the shared download endpoint. The default storage
		// builds on an image server address: the client's image server from the context wins over
		// image.fileserver, which in turn wins over the legacy fileserver key.
		if (!FileServiceFactory.isDefaultImageFileStorageClass()) {
			return getFullUrlFromOos(path);
		} else {
			String imageServerUrl = System.getProperty(IMAGEFILESERVER);
			if (StringUtils.isNotEmpty(RequestContext.get().getClientImageServer())) {
				imageServerUrl = RequestContext.get().getClientImageServer();
			}
			if (null == imageServerUrl) {
				imageServerUrl = System.getProperty(OLD_IMAGEFILESERVER);
			}
			// At least one of the three sources must give a value, otherwise this call throws.
			if (!imageServerUrl.endsWith("/")) {
				imageServerUrl = imageServerUrl + "/";
			}
			if (path != null && path.startsWith("/")) {
				path = path.substring(1);
			}
			return imageServerUrl + path;
		}
	}

	public static String getImageFullUrl(String path) {
		return getCheckAuthImageUrl(path);
	}

	/**
	 * Both branches produce "<domain>/attachment/downloadImage/<path>"; only the default branch
	 * checks the domain for null with an explicit message.
	 */
	public static String getCheckAuthImageUrl(String path) {
		if (!FileServiceFactory.isDefaultImageFileStorageClass()) {
			return getFullUrlFromOos(path);
		} else {
			return getDownloadImageFullUrl(path);
		}
	}

	private static String getDownloadImageFullUrl(String path) {
		String domianUrl = getDomainContextUrl();
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (domianUrl == null) {
			throw new RuntimeException("getDomainContextUrl is empty");
		}
		if (!domianUrl.endsWith("/")) {
			domianUrl += "/";
		}
		return domianUrl + IMAGE_DOWNLOAD + path;
	}

	public static String getFullUrlFromOos(String oosUrl) {
		if (!oosUrl.startsWith("/")) {
			oosUrl = "/" + oosUrl;
		}
		String rootUrl = getDomainContextUrl();
		// There is no null check, so an unresolved domain fails here with a NullPointerException.
		if (!rootUrl.endsWith("/")) {
			rootUrl += "/";
		}
		return rootUrl + IMAGE_DOWNLOAD + oosUrl;
	}

	private static String getMobileDownloadImageFullUrl(String path) {
		// The mobile counterpart of getDownloadImageFullUrl, resolving its base through the mobile
		// property and its fallback.
		String domianUrl = getMobileDomainContextUrl();
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (domianUrl == null) {
			throw new RuntimeException("getMobileDomainContextUrl is empty");
		}
		if (!domianUrl.endsWith("/")) {
			domianUrl += "/";
		}
		return domianUrl + IMAGE_DOWNLOAD + path;
	}

	public static final String getEreceiptFullUrl(String path) {
		return UrlServiceForEreceipt.getEreceiptFullUrl(path);
	}
	
	private static boolean enableLog(String tenantCode) {
		// The tenant-specific key, e.g. "t1_enable_record_log", is checked first and the global
		// key second; only the exact lowercase "true" turns logging on.
		String enableRecordLog = System.getProperty(tenantCode + "_enable_record_log");
		if(StringUtils.isEmpty(enableRecordLog)) {
			enableRecordLog = System.getProperty("enable_record_log");
		}
		if(StringUtils.isNotEmpty(enableRecordLog) && "true".equals(enableRecordLog)) {
			return Boolean.parseBoolean(enableRecordLog);
		}
		
		return false;
	}

  private static String getAccountId() {
    // A null or empty account id is normalised to "" so the property key above can still be built.
    String accountId = RequestContext.get().getAccountId();
    if (StringUtils.isNotEmpty(accountId)) {
      return accountId;
    } else {
      return "";
    }
  }

  public static String getAccountCookieUrl(String path) {
    // The kdcdc parameter is added only when the context's tenant uses account sessions; otherwise
    // the path is returned unchanged.
    if (SessionKeys.isAccountSession(RequestContext.get().getTenantId())){
      return getUrlByParams(path, RequestContext.get().getAccountId());
    }
    return path;
  }

  public static String getAccountCookieUrl(String path, String tenantId, String accountId) {
	  if (SessionKeys.isAccountSession(tenantId)){
	    // 默认使用前端账号信息
	    return getUrlByParams(path,  StringUtils.isNotEmpty(accountId) ? accountId : RequestContext.get().getAccountId());
	  }
    return path;
  }

  private static String getUrlByParams(String path, String accountId) {
    // For example "/a?x=1" gives "/a?x=1&kdcdc=acc" and "/a" gives "/a?kdcdc=acc".
    if (path.contains("?")) {
      return path + "&kdcdc=" + accountId;
    }
    return path + "?kdcdc=" + accountId;
  }
}
