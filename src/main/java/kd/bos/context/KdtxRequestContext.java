/*
 * Keeps the distributed-transaction state of the current thread: the active xid, a branch id, a
 * stack of nested xids, an optional bound local transaction id, and a count of transactions
 * waiting to commit. A static ThreadLocal holds one instance per thread. get() lazily creates and
 * installs one, create(true) installs a new one, and create(false) returns a detached one. copy
 * moves the xid, branch id and a separate copy of the xid stack onto a detached instance, and
 * copyAndSet installs that copy on the calling thread. popDealedTx pops the stack and moves xid to
 * the new top, but only when the xid it is given matches the current xid.
 */
package kd.bos.context;

import java.io.Serializable;
import java.util.Stack;

import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public final class KdtxRequestContext implements Serializable {

	private static final long serialVersionUID = 4623644258596122930L;
	private String xid;
    private int dtxType;
    private String branchId; //分支事务的uuid
    /**
     * Stays null until the first pushXidStack, and popXidStack sets it back to null after the last
     * pop, so readers must treat null and empty alike; getXidStackSize and peekXidStack already
     * do.
     */
    private Stack<String> xidStack;// 记录父子事务关系
    
    @SdkInternal
    public static void set(KdtxRequestContext krc) {
        // Stores null if given null, and the next get() then lazily creates a fresh context for
        // this thread.
        current.set(krc);
    }
     // 标记本次事务是否为第一次事务
    private boolean isFirst = true;
    // 标记事务是否提交
    private boolean isCommitted = true;
    
    private boolean isBindLocalTx=false;
    
    /**
     * Zero means no local transaction is bound, which is why bindLocalTx refuses 0: a bound id can
     * never look the same as the default.
     */
    private long localTxId=0L;
	// 等待提交的事务数量
	private int waitCommitStackSize;

	public String getXid() {
		return xid;
	}

	@SdkInternal
	public void setXid(String xid) {
		this.xid = xid;
	}

	@SdkInternal
	public int getDtxType() {
		return dtxType;
	}

	@SdkInternal
	public void setDtxType(int dtxType) {
		this.dtxType = dtxType;
	}

	@SdkInternal
	public String getBranchId() {
		return branchId;
	}

	@SdkInternal
	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}

	/**
	 * @return 获取本地事务ID
	 */
	@SdkInternal
	public long getLocalTxId() {
		return localTxId;
	}

	/**
	 * <p> 绑定本地事务ID
	 * @param localTxId 本地事务ID
	 */
	@SdkInternal
	public void bindLocalTx(long localTxId) {
		if(localTxId == 0) {
			throw new KDException("local tx id is 0");
		}
		isBindLocalTx = true;
		this.localTxId = localTxId;
	}
    
	
	 /**
     * 通常在创建新的上下文时使用
     * @param rc 已知的上下文
     * @return 创建的新的上下文
     */
	@SdkInternal
    public static KdtxRequestContext copy(KdtxRequestContext rc) {
        // create(false) keeps the caller's own thread binding unchanged. dtxType, localTxId, the
        // flags and the wait counter keep their defaults in the copy.
        KdtxRequestContext copy = create(false);
        if (rc != null) {
            copy.xid = rc.xid;
            copy.branchId = rc.branchId;
            // The copy gets its own Stack, so pushes and pops on one context do not change the
            // other. The String elements themselves are shared.
            copy.xidStack = deepCopyStack(rc.xidStack); // 记录父子事务关系
        }
        return copy;
    }

    private static Stack<String> deepCopyStack(Stack<String> stack) {
    	// A null source yields an empty stack, not null, so a copied context always has a non-null
    	// xidStack, unlike a newly created one.
    	Stack<String> stackNew = new Stack<String>();
    	if(stack!=null) {
    		// Stack iterates from bottom to top, so pushing in that order rebuilds the same top.
    		// For example, source [a, b] with top b gives a copy with top b.
    		for(String xid:stack) {
    			stackNew.push(xid);
    		}
    	}
		return stackNew;
	}

	@SdkInternal
    public static void copyAndSet(KdtxRequestContext rc) {
        KdtxRequestContext copy = copy(rc);
        set(copy);
    }

    private static ThreadLocal<KdtxRequestContext> current = new ThreadLocal<KdtxRequestContext>();
	@SdkInternal
    public static KdtxRequestContext create() {
        return create(true);
    }
    
    
    @SdkInternal
    public static KdtxRequestContext create(boolean setCurrent) {
    	KdtxRequestContext rc = new KdtxRequestContext();
        if (setCurrent) {
            set(rc);
        }
        return rc;
    }
    
    //lazy create
    public static KdtxRequestContext get() {
        KdtxRequestContext rc = current.get();
        if (rc == null) {
        	// create() installs the new instance, so later get() calls on this thread return this
        	// same object.
        	rc = create();
        }
        return rc;
    }
    private KdtxRequestContext() {
    	
    }

    
	@SdkInternal
    public Stack<String> getXidStack() {
		return xidStack;
	}

	@SdkInternal
	public void setXidStack(Stack<String> xidStack) {
		this.xidStack = xidStack;
	}

	@SdkInternal
	public void popXidStack() {
		if (xidStack == null || xidStack.isEmpty()) {
			return;
		}
		xidStack.pop();
		if (xidStack.empty()) {
			// Going back to null keeps "no nesting" looking the same as the state before the first
			// push.
			xidStack = null;
		}
	}

	@SdkInternal
	public String peekXidStack() {
		if (xidStack == null || xidStack.isEmpty()) {
			return null;
		}
		return xidStack.peek();
	}

	@SdkInternal
	public void pushXidStack(String xid) {
		if (xidStack == null) {
			xidStack = new Stack<>();
		}
		xidStack.push(xid);
	}
	@SdkInternal
	public int getXidStackSize() {
		 if(xidStack == null) {
			 return 0;
		 }
		return xidStack.size();
	}
	@SdkInternal
	public void remove() {
		// Clears the ids and empties the stack but keeps the stack object. The flags, localTxId,
		// the wait counter and the thread binding are left unchanged.
		branchId = null;
		xid = null;
		if (xidStack != null) {
			xidStack.clear();
		}
	}

	@SdkInternal
	public boolean isFirst() {
		return isFirst;
	}
	@SdkInternal
	public void setFirst(boolean first) {
		isFirst = first;
	}

	@SdkInternal
	public boolean isCommitted() {
		return isCommitted;
	}
	@SdkInternal
	public void setCommitted(boolean committed) {
		isCommitted = committed;
	}

	//等待提交的事务数量递增
	@SdkInternal
	public void incrWaitCommitSeze() {
		// Plain counter with no bounds check, so each increment needs a matching
		// decrWaitCommitSize.
		this.waitCommitStackSize++;
	}
	//当前事务执行完成， 递减
	@SdkInternal
	public void decrWaitCommitSize() {
		this.waitCommitStackSize--;
	}
	@SdkInternal
	public int getWaitCommitStackSize() {
		return waitCommitStackSize;
	}

	/**
	 * After the pop, xid becomes the new top, or null if the stack is now empty. For example,
	 * stack [p, c] with xid c becomes stack [p] with xid p.
	 */
	private static void popTx() {
		get().popXidStack();
		String runXid = get().peekXidStack();
		get().setXid(runXid);
	}
	/*
	 * 弹出并设置栈顶xid
	 */
	@SdkInternal
	public static void popDealedTx(String doActionXid) {
		// doActionXid must be non-null because equals is called on it. If the current xid is null
		// or different, nothing is popped.
		String nextDealXid = get().getXid();
		if(doActionXid.equals(nextDealXid)) {
			popTx();
		}
	}
}
