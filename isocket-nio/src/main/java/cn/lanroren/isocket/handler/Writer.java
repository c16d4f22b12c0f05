/*
 * Runs one selector thread that writes out pending data for sessions whose channels can accept it,
 * calling each ready session's writeBuffer. Other threads call writeWait to queue a session and
 * wake the selector; between select passes regWait registers the queued channels for OP_WRITE
 * under the shared lock. When a key turns writable its interest is cleared first, so a channel is
 * selected again only after being queued anew. Each pass handles keys, checks the close flag, then
 * registers waiting sessions.
 */
package cn.lanroren.isocket.handler;

import cn.lanroren.isocket.session.Session;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Writer implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(Writer.class);

    private Selector selector;

    /**
     * Set by close from any thread and read by the loop once per pass, after the ready keys are
     * handled.
     */
    private volatile boolean needClose = false;

    /**
     * Sessions waiting to be (re)armed for writing, guarded by lock; the same session object
     * queued twice before a drain is registered once.
     */
    private Set<Session> waitSet = new HashSet<>();

    private ReentrantLock lock = new ReentrantLock();

    /**
     * If Selector.open fails the error is only logged and selector stays null, which closeSelector
     * checks for.
     */
    public Writer() {
        try {
            selector = Selector.open();
        } catch (IOException e) {
            logger.error("create writer error.", e);
        }
    }

    public void writeWait(Session session) {
        try {
            lock.lock();
            logger.trace("writeWait:{}", session.getSessionID());
            waitSet.add(session);
            // Makes a blocked select return so regWait runs without waiting for other channel
            // activity.
            this.selector.wakeup();
        } catch (Exception e) {
            logger.error("writeWait error.", e);
        } finally {
            lock.unlock();
        }
    }

    private void regWait() {
        try {
            lock.lock();
            logger.trace("regWait waitSet:{}", waitSet.size());
            Iterator<Session> itr = waitSet.iterator();
            while (itr.hasNext()) {
                Session session = itr.next();
                // Each session leaves the set before registration is tried, so a closed channel is
                // dropped, not retried every pass.
                itr.remove();
                try {
                    if (session.getChannel().isOpen()) {
                        // For a channel whose key had interest 0 from writeCancel, this updates
                        // that same key back to OP_WRITE rather than creating a new one.
                        SelectionKey key = session.getChannel().register(selector, SelectionKey.OP_WRITE);
                        key.attach(session);
                    }
                } catch (ClosedChannelException e) {
                    logger.trace(e.getMessage());
                }
            }
            logger.trace("regWait waitSet remain:{}", waitSet.size());
        } catch (Exception e) {
            logger.error("regWait error.", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops the write interest, so an idle channel doesn't keep the selector spinning. The key
     * stays valid, so writeWait can register the channel again in the same pass.
     */
    private void writeCancel(SelectionKey key) {
        key.interestOps(0);
    }

    public void close() {
        this.needClose = true;
    }

    private void closeSelector() {
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                logger.error("", e);
            }
        }
    }

    @Override
    public void run() {
        try {
            Thread.currentThread().setName("isocket-nio-writer");
            logger.trace("writer running");
            while (true) {
                logger.trace("select!");
                selector.select();
                Set<SelectionKey> readyKeys = selector.selectedKeys();

                logger.trace("readyKeys size:" + readyKeys.size());

                Iterator<SelectionKey> itr = readyKeys.iterator();
                while (itr.hasNext()) {
                    SelectionKey key = itr.next();
                    // The selector never clears its selected-key set itself, so a key not removed
                    // here would be reported again next pass.
                    itr.remove();
                    try {
                        if (!key.isValid()) {
                            logger.trace("key not valid");
                            continue;
                        }

                        if (key.isWritable()) {
                            // Interest goes to zero before writeBuffer runs, so only a later
                            // writeWait and regWait restore OP_WRITE for this channel.
                            writeCancel(key);
                            processWriteKey(key);
                        } else {
                            logger.trace("unexpected ops:{}", key.readyOps());
                        }
                    } catch (Exception e) {
                        // An exception from one key is logged so the remaining keys and the loop
                        // keep running.
                        logger.error("process key error.", e);
                    }

                }

                if (needClose) {
                    closeSelector();
                    logger.trace("needClose:{}", needClose);
                    return;
                }

                regWait();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void processWriteKey(SelectionKey key) {
        Session session = (Session) key.attachment();
        session.writeBuffer();
    }


}
