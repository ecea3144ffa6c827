/*
 * Manual driver: test1 starts a thread that prints ResourceBalanceController.getMonitorInfo()
 * every second, pushes 100 five-second tasks into a KDThreadPoolExecutor for the WEB resource, and
 * then parks the caller so the printed usage and queue figures can be watched.
 */
package kd.bos.resource.balancer;

import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;

public class Test {
             public static void test1(){
                 new Thread(()->{
                     while (true){
                         System.err.println(ResourceBalanceController.getMonitorInfo());
                         // 1000*1000*1000L nanoseconds is one second between prints.
                         LockSupport.parkNanos(1000*1000*1000L);
                     }
                 }).start();
                 KDThreadPoolExecutor th=new KDThreadPoolExecutor(KDThreadPoolEnum.WEB.getResourceName(),8,8);
                 RequestContext.create().setAccountId("1307271305870966784");
                 for (int i=0;i<100;i++){
                     // Anything execute throws is discarded, so all 100 submissions are attempted.
                     try {
                         th.execute(()->{
                             System.err.println("xxxx"+System.currentTimeMillis());
                             try {
                                 Thread.sleep(5000);
                             } catch (Exception e){
                                 e.printStackTrace();
                             }
                         });
                     }catch (Exception e){

                     }

                 }

                 // 1000*1000*1000 still fits in an int before the long multiply, so this parks for
                 // 1e12 ns, about 1000 seconds, keeping the process alive while tasks drain.
                 LockSupport.parkNanos(1000*1000*1000*1000L);
             }

}
