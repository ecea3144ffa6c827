/*
 * Wraps a task so it runs on a pool thread under the submitter's request and operation context,
 * inside a trace span named after the thread. setManaged returns this for chaining; when managed,
 * the thread life-cycle manager is started before the task and ended in finally.
 */
package kd.bos.resource.balancer.allocator.threadpool;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.thread.SetThreadName;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;

public class ContextRunnable implements Runnable {
    private final Runnable r;
    private Object threadLocal;
    private RequestContext rc;
    private final OperationContext oc;
    private boolean isManaged;

    public ContextRunnable(Runnable r, RequestContext rc, OperationContext oc) {
        if (rc != null) {
            // Copied at construction so the task keeps the context as it was at submit time; a
            // null context leaves rc null for run to fill in.
            this.rc = RequestContext.copy(rc);
        }
        this.r = r;
        this.oc = oc;
    }

    public ContextRunnable bind(Object threadLocal) {
        this.threadLocal = threadLocal;
        return this;
    }

    public ContextRunnable setManaged(boolean managed) {
        isManaged = managed;
        return this;
    }

    @Override
    public void run() {
        if(isManaged){
            ThreadLifeCycleManager.start();
        }
        // Without a submitter context, a fresh one with a new trace id is created and bound to
        // this thread.
        if (rc == null) {
            rc = RequestContext.create();
            rc.setTraceId(TraceIdUtil.createTraceIdString());
            RequestContextThreadBinder.bind(rc);
        }
        else{
            RequestContext.set(rc);
        }
        SetThreadName.setTraceId(RequestContext.get().getTraceId());
        String threadName = Thread.currentThread().getName();
        // The span name drops everything from the first slash: 'web-3/abc' becomes 'web-3'; a name
        // starting with a slash is kept whole because index 0 fails the check.
        int index = threadName.indexOf("/");
        String tempName = threadName;
        if (index > 0) {
            tempName = threadName.substring(0, index);
        }
        try (TraceSpan span = Tracer.create("ThreadPool", tempName)) {
            span.addTag("threadName", threadName);
            span.addTag("tenantId", rc.getTenantId());
            span.addTag("accountId", rc.getAccountId());
            if (oc!=null) {
                OperationContext.set(oc);
                span.addTag("appId", oc.getAppId());
            }

            r.run();

        } finally{
            if(isManaged){
                ThreadLifeCycleManager.end();
            }
        }
    }
}
