/*
 * Queues outgoing beans and sends them from one background thread, using senders borrowed from a
 * commons-pool ObjectPool. send only enqueues. init starts a task that repeatedly polls the queue,
 * borrows a sender whose channel is active, and hands it the bean. The background task reads both
 * the pool and the queue, so setPool and setSendQueue must be called before init. stop only
 * discards beans still waiting in the queue.
 */
package stc.skymobi.netty.transport.endpoint;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.pool2.ObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.netty.transport.PoolableSender;
import stc.skymobi.netty.transport.Sender;

public class PoolableEndpoint<I> implements Sender<I> {
    private static Logger logger = LoggerFactory.getLogger(PoolableEndpoint.class);
    /**
     * A sender is borrowed for each bean; this class gives one back here only when it rejects that
     * sender's channel.
     */
    ObjectPool<PoolableSender<I>> pool;
    /**
     * Milliseconds each poll waits for a bean before the worker loops again.
     */
    private long waitTimeout = 1000;

    private BlockingQueue<I> sendQueue = null;

    /**
     * A single worker thread means beans are sent one at a time, in queue order.
     */
    private ExecutorService exec = Executors.newSingleThreadExecutor();

    @PostConstruct
    public void init() {
        doSendPending();
    }

    @Override
    public void send(I bean) {
        if (null != sendQueue) {
            if (logger.isTraceEnabled()) {
                logger.trace("send bean:" + bean);
            }
            // For a full bounded queue, add throws IllegalStateException to the caller rather than
            // blocking.
            sendQueue.add(bean);
        } else {
            throw new RuntimeException("Unsupport Operation for send.");
        }
    }

    /**
     * The worker keeps running, so beans sent after stop are still delivered.
     */
    public void stop() {
        if (null != sendQueue) {
            sendQueue.clear();
        }
    }

    // Each run polls one bean and then resubmits itself to the executor
    private void doSendPending() {
        exec.submit(new Runnable() {
            @Override
            public void run() {
                sendPending();
            }
        });
    }

    private void sendPending() {
        try {
            // Yields null when nothing arrives within waitTimeout, leaving only the finally
            // resubmission.
            I bean = sendQueue.poll(waitTimeout, TimeUnit.MILLISECONDS);
            if (null != bean) {
                PoolableSender<I> client = null;
                // At most five borrows are tried; a sender without a channel, or with an
                // inactive one, goes back to the pool before the next try.
                for (int i = 0; i < 5; i++) {
                    client = pool.borrowObject();
                    client.setReturnedToPool(false);
                    logger.debug("borrowed {} from pool", client);
                    if (client.getChannel() != null && (client.getChannel().isActive() || client.isReturnedToPool())) {
                        break;
                    } else {
                        logger.debug("client {} is not connected,drop it to pool", client);
                        client.setReturnedToPool(true);
                        pool.returnObject(client);
                        client = null;
                    }
                }
                if (client != null) {
                    logger.debug("use client {} to send msg {}", client, bean);
                    client.send(bean);
                } else {
                    logger.error("can't obtain available client from pool");
                }

                // Ends only this one-bean run; the finally block still schedules the next.
                return;
            }
        } catch (Exception e) {
            logger.error("sendPending error:", e);
        } finally {
            // Runs after a send, an empty poll or an exception, so one failure never ends the
            // loop.
            doSendPending();
        }
    }

    public int getPendingCount() {
        if (null != sendQueue) {
            return sendQueue.size();
        } else {
            // -1 tells an unset queue apart from an empty one.
            return -1;
        }
    }

    public void setWaitTimeout(long waitTimeout) {
        this.waitTimeout = waitTimeout;
    }

    public void setSendQueue(BlockingQueue<I> sendQueue) {
        this.sendQueue = sendQueue;
    }

    public void setPool(ObjectPool<PoolableSender<I>> pool) {
        this.pool = pool;
    }
}
