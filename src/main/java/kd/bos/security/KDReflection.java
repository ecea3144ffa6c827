/*
 * Stack-walking helpers. Depths index the stack trace of a fresh Throwable, where index 0 is the
 * helper itself and 1 is its direct caller. getCallerClassUntilNot finds the first frame whose
 * class is not excluded and loads that class. getCallerMethodName reads the method name at a given
 * depth. isCustomerClass classifies a class by package prefix alone.
 */
package kd.bos.security;

import java.util.Arrays;
import java.util.List;

/**
 * 调用者检查。安全开关为配置项 bos.security.enable（默认false）。
 * 平台自己的包（kd.bos.、kd.sdk.）及JDK以外的类为客户类。
 * 深度按调用 KDReflection 方法的那一帧计为1，同一方法内的两次调用深度一致。
 */
public class KDReflection {

	private static final List<String> PLATFORM_PACKAGES = Arrays.asList("kd.bos.", "kd.sdk.", "java.", "javax.",
			"sun.", "jdk.");

	private KDReflection() {
	}

	public static boolean isEnableSecurity() {
		return Boolean.getBoolean("bos.security.enable");
	}

	/**
	 * 跳过本方法的调用者，以及其上所有属于skipped中类的帧，返回之后第一个调用者
	 */
	public static KDCallerInfo getCallerClassUntilNot(Class<?>... skipped) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		List<String> skippedNames = new java.util.ArrayList<>();
		for (Class<?> c : skipped) {
			skippedNames.add(c.getName());
		}
		// Starting at 1 skips this method's own frame. Example: A.run calls B.check, which calls
		// getCallerClassUntilNot(B.class). Frame 1 is B and is skipped, frame 2 is A, so the
		// result is A with depth 2.
		for (int depth = 1; depth < stack.length; depth++) {
			String className = stack[depth].getClassName();
			// Classes are matched by exact binary name, so frames of nested classes or subclasses
			// are skipped only if those classes are passed as well.
			if (!skippedNames.contains(className)) {
				return new KDCallerInfo(loadClass(className), depth);
			}
		}
		throw new IllegalStateException("no caller found");
	}

	public static String getCallerMethodName(int callStackDepth) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// Returns null when the depth goes past the end of the stack. Depth 1 is the method that
		// called getCallerMethodName.
		return callStackDepth < stack.length ? stack[callStackDepth].getMethodName() : null;
	}

	public static boolean isCustomerClass(Class<?> clazz) {
		String name = clazz.getName();
		// Example: kd.bos.Foo and java.util.List return false, while org.foo.Bar returns true.
		// Matching is a plain string prefix.
		for (String prefix : PLATFORM_PACKAGES) {
			if (name.startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}

	public static SecurityException securityException(String msg) {
		return new SecurityException(msg);
	}

	private static Class<?> loadClass(String className) {
		try {
			// Tries the thread context loader first, then this class's own loader. Passing false
			// loads the class without running its static initializers.
			return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			try {
				return Class.forName(className, false, KDReflection.class.getClassLoader());
			} catch (ClassNotFoundException e1) {
				throw new IllegalStateException(e1);
			}
		}
	}
}
