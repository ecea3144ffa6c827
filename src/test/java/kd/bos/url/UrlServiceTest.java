/*
 * Checks how UrlService builds URLs from system properties and the request context bound to the
 * thread. The cases are the domain context URL and its overrides, attachment, WebSocket and mobile
 * URLs, and image URLs by storage type. They also include tenant code lookup, the account cookie
 * parameter and e-receipt URLs. Each test sets properties and the context directly; clear unbinds
 * the context and removes every listed property so that tests do not affect one another.
 */
package kd.bos.url;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;

public class UrlServiceTest {

	/**
	 * Every property a test sets must be listed here, or it stays set for the tests that run after
	 * it.
	 */
	private static final String[] KEYS = { "domain.contextUrl", "domain.contextUrl.enforce", "1001_domain.contextUrl",
			"mobile.domain.contextUrl", "domain.tenantCode", "image.fileserver", "fileserver",
			"image.filestorage.class", "session.accountSession", "ereceipt.fileserver" };

	@After
	public void clear() {
		RequestContext.set(null);
		for (String key : KEYS) {
			System.clearProperty(key);
		}
	}

	/**
	 * The context is bound to the current thread, which is why later calls can reach it with
	 * RequestContext.get(); the tenant id is always t1.
	 */
	private static RequestContext context(String tenantCode, String accountId, String clientPath) {
		RequestContext rc = RequestContext.create();
		rc.setTenantId("t1");
		rc.setTenantCode(tenantCode);
		rc.setAccountId(accountId);
		rc.setClientFullContextPath(clientPath);
		return rc;
	}

	@Test
	public void domainContextUrlSourcesInOrder() {
		// With domain.contextUrl unset, the domain URL is null and the attachment URL builders
		// throw.
		assertNull(UrlService.getDomainContextUrl());
		assertThrows(RuntimeException.class, () -> UrlService.getAttachmentFullUrl("a.pdf"));
		assertThrows(RuntimeException.class, () -> UrlService.getAttachmentDownloadUrl("a.pdf"));
		assertThrows(RuntimeException.class, UrlService::getAttachmentPrefixUrl);

		System.setProperty("domain.contextUrl", "http://{tenantCode}.host/ierp/");
		// Without a context, {tenantCode} becomes empty, and the trailing slash is dropped.
		assertEquals("no context: empty tenant code", "http://.host/ierp", UrlService.getDomainContextUrl());
		context("acme", "1001", null);
		assertEquals("http://acme.host/ierp", UrlService.getDomainContextUrl());
		RequestContext.get().setClientFullContextPath("https://client/ierp/");
		// The client's full context path overrides the setting, also without its trailing slash.
		assertEquals("https://client/ierp", UrlService.getDomainContextUrl());
		System.setProperty("1001_domain.contextUrl", "http://{tenantCode}.account/");
		// The setting prefixed with the account id, 1001 here, overrides the client path.
		assertEquals("http://acme.account", UrlService.getDomainContextUrl());
		System.setProperty("domain.contextUrl.enforce", "TRUE");
		// With enforce set to "TRUE", domain.contextUrl wins over both the account setting and the
		// client path.
		assertEquals("http://acme.host/ierp", UrlService.getDomainContextUrl());
	}

	@Test
	public void attachmentWebSocketAndMobileUrls() {
		System.setProperty("domain.contextUrl", "http://host/ierp");
		context("acme", "1001", null);
		// The path is appended after "path=" as given, with or without a leading slash.
		assertEquals("http://host/ierp/attachment/download.do?path=/a/b.pdf", UrlService.getAttachmentFullUrl("/a/b.pdf"));
		assertEquals("http://host/ierp/attachment/download.do?path=a.pdf", UrlService.getAttachmentDownloadUrl("a.pdf"));
		assertEquals("http://host/ierp/attachment/preview.do?path=/a.pdf", UrlService.getAttachmentPreviewUrl("/a.pdf"));
		// The prefix is the download URL with path set to "/".
		assertEquals("http://host/ierp/attachment/download.do?path=/", UrlService.getAttachmentPrefixUrl());
		// http becomes ws and https becomes wss, with "/msgwatch/" appended to the domain URL.
		assertEquals("ws://host/ierp/msgwatch/", UrlService.getWebSocketPreUrl());
		System.setProperty("domain.contextUrl", "https://host/ierp/");
		assertEquals("wss://host/ierp/msgwatch/", UrlService.getWebSocketPreUrl());
		// With no mobile setting, the domain URL is used; once set, the mobile URL gets the tenant
		// code substituted and its trailing slash dropped.
		assertEquals("https://host/ierp", UrlService.getMobileDomainContextUrl());
		System.setProperty("mobile.domain.contextUrl", "https://m.{tenantCode}.host/");
		assertEquals("https://m.acme.host", UrlService.getMobileDomainContextUrl());
	}

	@Test
	public void imageUrlsFollowTheImageStorage() {
		System.setProperty("domain.contextUrl", "http://host/ierp");
		context("acme", "1001", null);
		System.setProperty("fileserver", "http://legacy/images");
		// The legacy image URL joins fileserver and the path without doubling the slash.
		assertEquals("http://legacy/images/x.png", UrlService.getLegacyImageFullUrl("/x.png"));
		System.setProperty("image.fileserver", "http://images/");
		RequestContext.get().setClientImageServer("http://client-images");
		// The client's image server overrides image.fileserver and fileserver, and a slash is
		// added before a path that lacks one.
		assertEquals("http://client-images/x.png", UrlService.getLegacyImageFullUrl("x.png"));
		// getImageFullUrl always goes through the domain's downloadImage path, whatever the image
		// server settings are.
		assertEquals("http://host/ierp/attachment/downloadImage/x.png", UrlService.getImageFullUrl("x.png"));

		System.setProperty("image.filestorage.class", "com.example.OssFileService");
		// Once image.filestorage.class names another class, legacy image URLs switch to the
		// downloadImage path too.
		assertEquals("http://host/ierp/attachment/downloadImage/x.png", UrlService.getLegacyImageFullUrl("x.png"));
		assertEquals("http://host/ierp/attachment/downloadImage/x.png", UrlService.getImageFullUrl("/x.png"));
		assertEquals("http://host/ierp/attachment/downloadImage/oss/x.png", UrlService.getFullUrlFromOos("oss/x.png"));
	}

	@Test
	public void tenantCodeAccountCookieAndEreceiptUrls() {
		Map<String, String> headers = new HashMap<>();
		// Every call on the request proxy looks up its first argument in headers, so any
		// single-name lookup reads from this map.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> headers.get(args[0]));
		headers.put("tenantCode", "fromProxy");
		// Precedence runs from lowest to highest: the request's tenantCode, then the
		// domain.tenantCode setting, then the tenant code in the context.
		assertEquals("fromProxy", UrlService.getTenantCode(request));
		System.setProperty("domain.tenantCode", "fromSetting");
		assertEquals("fromSetting", UrlService.getTenantCode(request));
		context("fromContext", "1001", null);
		assertEquals("fromContext", UrlService.getTenantCode(request));

		// With session.accountSession unset, the URL is returned unchanged.
		assertEquals("/x?a=1", UrlService.getAccountCookieUrl("/x?a=1"));
		System.setProperty("session.accountSession", "true");
		// The URL already has a query, so the context's account is appended with "&kdcdc=".
		assertEquals("/x?a=1&kdcdc=1001", UrlService.getAccountCookieUrl("/x?a=1"));
		// An explicit account id is used, and "?" starts the query.
		assertEquals("/x?kdcdc=1002", UrlService.getAccountCookieUrl("/x", "t1", "1002"));
		// An empty account id falls back to the context's account, 1001.
		assertEquals("/x?kdcdc=1001", UrlService.getAccountCookieUrl("/x", "t1", ""));

		System.setProperty("domain.contextUrl", "http://host/ierp");
		// With ereceipt.fileserver unset, e-receipts use the attachment download URL; once it is
		// set, the server is joined directly to the path.
		assertEquals("http://host/ierp/attachment/download.do?path=/r/1.pdf", UrlService.getEreceiptFullUrl("/r/1.pdf"));
		System.setProperty("ereceipt.fileserver", "http://receipts");
		assertEquals("http://receipts/r/1.pdf", UrlService.getEreceiptFullUrl("/r/1.pdf"));
	}
}
