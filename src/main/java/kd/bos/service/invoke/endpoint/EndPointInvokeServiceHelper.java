package kd.bos.service.invoke.endpoint;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * 实例之间的调用：以HTTP POST（表单：className、methodName、每个参数一个arg）请另一实例的
 * EndPointInvokeServlet（由其 ServerStarter 服务）调用某类的公共静态方法。
 */
public class EndPointInvokeServiceHelper {

	private EndPointInvokeServiceHelper() {
	}

	/**
	 * 在 ip:port 的实例上以参数的字符串值调用 className 的静态方法 methodName；调用未成功时抛出异常
	 */
	public static void invoke(String ip, String port, String className, String methodName, Object... args)
			throws IOException {
		StringBuilder form = new StringBuilder("className=").append(encode(className)).append("&methodName=")
				.append(encode(methodName));
		for (Object arg : args) {
			// Each argument adds another arg field in argument order, which the servlet reads back
			// as the positional parameter list.
			form.append("&arg=").append(encode(String.valueOf(arg)));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + ip + ":" + port + EndPointInvokeServlet.PATH)
				.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Allows 5 seconds to connect and 60 seconds for the answer. The servlet answers only
			// after the remote method returns, so the 60 seconds must cover the whole call.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			// getResponseCode sends the buffered form if that has not happened yet; on a 500 the
			// error stream carries the servlet's exception text.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(className + "." + methodName + " on " + ip + ":" + port + " failed: "
						+ conn.getResponseCode() + " " + IOUtils.toString(conn.getErrorStream(), StandardCharsets.UTF_8));
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * URLEncoder throws NullPointerException on null, so className and methodName must be
	 * non-null.
	 */
	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");
	}
}
