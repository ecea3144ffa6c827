/*
 * Removes sessions that are still listed in the session index but no longer exist in the Redis
 * session cache. An elector picks one master node; only while this node is master does the
 * background thread scan, and otherwise it polls once a second. Each scan reads session ids with
 * their tenant/account tags, finds the sessions that no longer exist, and for each one removes the
 * id from the index and notifies SessionManagerListener. A scan repeats after the number of
 * seconds in the system property sessionmanager.sleepsecond, 120 by default, until stop() clears
 * the flag.
 */
package kd.bos.framework.lifecycle.services;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.services.sessionmanager.SessionManagerListener;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.thread.ThreadLocalUtils;
import kd.bos.trace.util.TraceIdUtil;

public class SessionManagerService implements Service {
	
	private volatile boolean mIsStarted = false;
	/**
	 * In lightweight deployment one instance is created in start() and reused; otherwise each
	 * batch replaces it, and doWithSessionId uses whichever instance is current.
	 */
	private RedisSessionableCache cache;
	//休息时间
	private long nanosPerSecond = 1000000000;
	
	private static final String SESSIONM_MANAGER_SLEEP_SECONDS = "sessionmanager.sleepsecond";
	private static final String SESSION_ACCOUNT_SPLITSTR = "@@@";
	private static Log log = LogFactory.getLog(SessionManagerService.class);

	@Override
	public String getName() {
		return "SessionIdManager";
	}

	@Override
	public void start() {
		
		if(Instance.isLightWeightDeploy()){
			cache = new RedisSessionableCache();
		}
		mIsStarted = true;
		// Shared by the elector callbacks and the scan thread; it is seeded from isMaster() after
		// start so that a node which is already master doesn't wait for notifyMaster.
		AtomicBoolean isChoose = new AtomicBoolean(false);
		Elector elector  = ElectFactory.getElector("SessionManagerService_elector");
		elector.registerListener(new ElectorListener(){
			@Override
			public void notifyLostMaster() {
				isChoose.set(false);
			}

			@Override
			public void notifyMaster() {
				isChoose.set(true);
			}});
		elector.start();
		isChoose.set(elector.isMaster());
		new Thread(()->
		{
			while(mIsStarted){
				if(!isChoose.get()){
					LockSupport.parkNanos(1_000_000_000);
					continue;
				}
				
				try{
					ThreadLifeCycleManager.start();
					if(Instance.isLightWeightDeploy()){
						// In this mode each session is checked with its own existsSession call,
						// with no pipelining.
						Map<String, String> sessionIds = cache.getPartSessionIdsWithAccountId();
						sessionIds.forEach((id, accountId) -> {
			            	if(!cache.existsSession(id)){
			            		doWithSessionId(id, accountId);
			            	}
						});
					}else {
						// Sixteen batches per cycle, each on a fresh cache instance, with 100 ms
						// between batches.
						for (int loop = 0; loop < 16; loop++) {
						    try {
						    	cache = new RedisSessionableCache();
						        Map<String, String> sessions = cache.getPartSessionIdsWithAccountId();
						        // The existsSession calls below are queued in pipelined mode, and
						        // syncAndReturn's replies are read by index, so existsls.get(i) is
						        // taken as the answer for sessionids[i].
						        cache.pipelinedMode();
						        String[] sessionids = sessions.keySet().toArray(new String[0]);
						        for (String sessionId : sessionids) {
						            cache.existsSession(sessionId);
						        }
						        List<Object> existsls = cache.syncAndReturn();
						        for (int i = 0; i < sessionids.length; i++) {
						            // Boolean.FALSE.equals treats a null or non-Boolean reply as
						            // existing, so only a definite false removes the session.
						            if (Boolean.FALSE.equals(existsls.get(i))) {
						                String sessionId = sessionids[i];
						                doWithSessionId(sessionId, sessions.get(sessionId));
						            }
						        }
						    }catch(Exception e){
						    	// A failed batch is logged and the loop goes on to the next batch.
						    	log.warn(e);
						    } finally {
						        if(cache != null) {
						            cache.syncAndClose();
						        }
						        //休息100毫秒
						        LockSupport.parkNanos(100_000_000);
						    }
						}
					}
				}catch(Exception e){
					log.warn(e);
				}finally {
					// Clearing thread-locals every cycle keeps state set during cleanup from
					// carrying into the next cycle.
					ThreadLocalUtils.clearCurrentThreadLocals();
				}
				
				//缓存休息时间
				LockSupport.parkNanos(Integer.getInteger(SESSIONM_MANAGER_SLEEP_SECONDS,120) * nanosPerSecond);
			}
		},"SessionIdRecyleManager").start();
	}
	
	/**
	 * 处理sessionId
	 * @param sessionId
	 * @param sessionaccountid
	 */
	private void doWithSessionId(String sessionId, String sessionaccountid) {
		RequestContext rc = RequestContextCreator.createOnlySession(sessionId);
        // A tag of the form "t1@@@a9" sets tenant t1 and account a9; a tag that doesn't split into
        // exactly two parts, such as "a9", is used whole as the account id.
        String[] ids = sessionaccountid.split(SESSION_ACCOUNT_SPLITSTR);
        if(ids.length == 2){
        	rc.setTenantId(ids[0]);
        	rc.setAccountId(ids[1]);
        }else {
        	rc.setAccountId(sessionaccountid);
        }
        rc.setTraceId(TraceIdUtil.createTraceIdString());
        if (log.isDebugEnabled())log.debug("session has time out with tenant&account: " + sessionaccountid);
        // The id leaves the index before the listeners run, even if a listener later fails.
        cache.removeSessionId(new String[] { sessionId });
        SessionManagerListener.destory(sessionId);
	}

	@Override
	public void stop() {
		mIsStarted = false;
	}

	@Override
	public boolean isStarted() {
		return mIsStarted;
	}

}
