/*
 * Names the pools that take part in resource balancing; each constant carries the resource name
 * string used for that pool.
 */
package kd.bos.resource.balancer.allocator.threadpool;

public enum KDThreadPoolEnum {
    WEB("web"),
    RPC("rpc"),
    KDTX_COMMIT("kdtx-commit-pool"),
    KDTX_TASK("kdtx-task-pool"),
    OPEN_API("openapi"),
    MQ("mq"),
    SCH_BIZJOB("sch-bizjob"),
    SCH_WORKFLOWJOB("sch-workflowjob"),
    SCH_REALTIMEJOB("sch-realtimejob"),
    SCH_BROADCASTJOB("sch-broadcastjob");

    private String resourceName;

    private KDThreadPoolEnum(String resourceName){
        this.resourceName = resourceName;
    }

    public String getResourceName(){
        return  resourceName;
    }
}
