package kd.bos.resource.balancer.allocator;

/**
 * 资源控制器 执行回调接口
 */
public interface Callback<E> {

    /**
     * Runs the task directly; the controller calls it only when the isolator reports free quota.
     */
    void call();

    //get for queue
    E getForQueue();

    //get original task
    E getOriginal();

}
