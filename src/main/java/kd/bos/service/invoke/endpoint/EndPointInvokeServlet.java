/*
 * Handles the POST from EndPointInvokeServiceHelper. It reads className, methodName and the
 * ordered arg values as UTF-8. It then scans the class's public methods for the first static one
 * with that name and as many parameters as there are args, and invokes it with the strings. On
 * success the response keeps the default 200 and an empty body; any failure sets 500 and prints
 * the exception.
 */
package kd.bos.service.invoke.endpoint;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 接收 EndPointInvokeServiceHelper.invoke：以请求的参数（字符串）调用 className 的公共静态方法 methodName。
 * 成功时应答200，否则500，内容为异常。
 */
public class EndPointInvokeServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static final String PATH = "/endpoint/invoke";

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The encoding must be set before the first getParameter call; otherwise the parameters
		// would already be decoded with the container's default charset.
		req.setCharacterEncoding("UTF-8");
		String className = req.getParameter("className");
		String methodName = req.getParameter("methodName");
		String[] args = req.getParameterValues("arg");
		// A request without arg fields looks up a method with no parameters.
		args = args == null ? new String[0] : args;
		try {
			for (Method m : Class.forName(className).getMethods()) {
				// Parameter types are not compared. A match whose parameters are not String fails
				// inside invoke with IllegalArgumentException and produces a 500. Overloads with
				// the same parameter count are taken in getMethods order, which Java leaves
				// unspecified.
				if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers())
						&& m.getParameterCount() == args.length) {
					m.invoke(null, (Object[]) args);
					return;
				}
			}
			throw new NoSuchMethodException(className + "." + methodName + " with " + args.length + " parameters");
		} catch (Exception e) {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.setContentType("text/plain;charset=UTF-8");
			// An exception thrown by the target method arrives wrapped in
			// InvocationTargetException, so its cause is printed instead of the wrapper.
			resp.getWriter().print(e instanceof InvocationTargetException ? e.getCause() : e);
		}
	}
}
