/*
 * Publishes and receives messages over a Redis publish/subscribe channel whose name is derived
 * from the cluster name. A single eagerly built instance serves all callers. send borrows a client
 * from RedisUtil for each publish. registerCustomer stores a fresh Subscriber in a volatile field,
 * runs subscribe, then always tries to unsubscribe and disconnect that subscriber's client.
 * unregisterCustomer, called from elsewhere, unsubscribes whatever subscriber is currently stored.
 */
package kd.bos.msgjet.channel.redis;

import java.lang.reflect.Field;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgReceiveListener;
import kd.bos.msgjet.channel.Channel;

import redis.clients.jedis.Client;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * 基于redis的发布订阅的消息通道
 */
public class RedisChannel implements Channel {

    /**
     * The channel name is computed when this instance is constructed during class loading, so the
     * cluster name must already be available then.
     */
    private static RedisChannel instance = new RedisChannel();

    public static Channel getInstance() {
        return instance;
    }

    private static Log log = LogFactory.getLog(RedisChannel.class);

    private SubPub getJedis() {
        return RedisUtil.getClient();
    }

    /**
     * 发送消息(的实现)
     */
    @Override
    public void send(String msg) {
        // Try-with-resources closes the client whether publish succeeds or throws.
        try (SubPub jedis = getJedis()) {
            jedis.publish(channel, msg);
        } catch (KDException e) {
            // Only a KDException caused by a Jedis connection failure is logged here. Every caught
            // KDException is rethrown unchanged, and other exception types pass through untouched.
            Throwable cause = e.getCause();
            if (cause instanceof JedisConnectionException) {
                log.error("redis connection error", e);
            }
            throw e;
        }
    }

    /**
     * Example: a cluster name " prod " gives "prod_msgchannel", which is shared by all senders and
     * subscribers of that cluster.
     */
    private final String channel = Instance.getClusterName().trim() + "_msgchannel";

    /**
     * Volatile so that unregisterCustomer, running on another thread, sees the subscriber stored
     * by registerCustomer.
     */
    private volatile Subscriber subscriber;

    /**
     * 注册客户端
     */
    @Override
    public void registerCustomer() {
        log.info("registerConsumer begin register redis customer");
        Subscriber subscriber = new Subscriber();
        subscriber.setReciver(MsgReceiveListener.getReciver());
        // The subscriber is published before subscribing so that unregisterCustomer can reach it
        // while subscribe is running.
        this.subscriber = subscriber;
        try(SubPub jedis = getJedis()) {
            log.info("registerConsumer success get redis subpub");
            jedis.subscribe(subscriber, channel);
        } catch (Exception | Error e) {
            log.error("registerConsumer subscribe error", e);
            throw new KDException(BosErrorCode.bOS, e);
        } finally {
            // Unsubscribe runs before disconnect. If unsubscribe throws, the disconnect is
            // skipped, and an exception thrown in finally replaces one thrown from the catch
            // block.
            unsubscribe(subscriber);
            disconnectClient(subscriber);
        }
    }

    /**
     * 退订当前的订阅；还没有订阅或已结束时什么也不做
     */
    @Override
    public void unregisterCustomer() {
        // A local copy makes the null check and the call use the same reference, even if
        // registerCustomer replaces the field in between.
        Subscriber current = subscriber;
        try {
            if (current != null) {
                current.unsubscribe();
            }
        } catch (JedisConnectionException e) {
            log.info("registerConsumer not subscribed: " + e.getMessage());
        }
    }

    private void unsubscribe(Subscriber subscriber) {
        try {
            // A subscriber that is no longer subscribed is left as is, so the normal path after
            // subscribe returns does nothing here.
            if (subscriber.isSubscribed()) {
                subscriber.unsubscribe();
            }
        } catch (Exception | Error e) {
            log.error("registerConsumer unsubscribe error", e);
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    private void disconnectClient(Subscriber subscriber) {
        try {
            // Reads the field named client, declared in Subscriber's direct superclass. If that
            // field is absent, the reflection error is wrapped as KDException.
            Field field = subscriber.getClass().getSuperclass().getDeclaredField("client");
            field.setAccessible(true);
            Client client = (Client) field.get(subscriber);
            if (client != null) {
                client.disconnect();
            }
        } catch (Exception | Error e) {
            log.error("registerConsumer disconnect redis error", e);
            throw new KDException(BosErrorCode.bOS, e);
        }
    }
}
