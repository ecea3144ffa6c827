package kd.bos.framework.lifecycle.appstart;

/**
 * 应用的启动类：由各应用提供，服务启动时由 AppStarterInstanceManager 按配置创建
 */
public interface AppStarter {
}
