/*
 * Runs one selector thread that watches session channels for readable data and hands each ready
 * session to its readBuffer method. Other threads call readWait to queue a session, which wakes
 * the selector. The loop registers queued channels for OP_READ only between select passes, under
 * the same lock. Each pass handles the ready keys, then checks the close flag, then registers the
 * waiting sessions.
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

public class Reader implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(Reader.class);

    private Selector selector;

    /**
     * Set by close from any thread and read by the loop once per pass, after the ready keys are
     * handled; volatile so the loop sees the write.
     */
    private volatile boolean needClose = false;

    /**
     * Sessions queued by readWait and drained by regWait, guarded by lock; queueing the same
     * session object again before a drain adds no second entry.
     */
    private Set<Session> waitSet = new HashSet<>();

    private ReentrantLock lock = new ReentrantLock();

    /**
     * If Selector.open fails the error is only logged and selector stays null, which closeSelector
     * checks for.
     */
    public Reader() {
        try {
            selector = Selector.open();
        } catch (IOException e) {
            logger.error("create reader error.", e);
        }
    }

    public void readWait(Session session) {
        try {
            lock.lock();
            logger.trace("readWait:{}", session.getSessionID());
            waitSet.add(session);
            logger.trace("readWait set interestOps Read");
            // Makes a blocked select return so the loop reaches regWait without waiting for other
            // channel activity.
            this.selector.wakeup();
        } catch (Exception e) {
            logger.error("readWait error.", e);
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
                        // Registering a channel already registered here updates its interest set
                        // and returns the existing key; attaching the session lets processReadKey
                        // find it.
                        SelectionKey key = session.getChannel().register(selector, SelectionKey.OP_READ);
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
            Thread.currentThread().setName("isocket-nio-reader");
            logger.trace("reader running");
            while (true) {
                logger.trace("select!");
                selector.select();

                Set<SelectionKey> readyKeys = selector.selectedKeys();

                logger.trace("readyKeys size:" + readyKeys.size());

                Iterator<SelectionKey> itr = readyKeys.iterator();
                while (itr.hasNext()) {
                    SelectionKey key = itr.next();
                    // The selector never clears its selected-key set itself, so a key not removed
                    // here would be reported again on the next pass.
                    itr.remove();
                    try {
                        if (!key.isValid()) {
                            logger.trace("key not valid");
                            continue;
                        }
                        if (key.isReadable()) {
                            processReadKey(key);
                        } else {
                            logger.trace("unexpected ops:{}", key.readyOps());
                        }
                    } catch (Exception e) {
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

    private void processReadKey(SelectionKey key) {
        Session session = (Session) key.attachment();
        session.readBuffer();
    }


}
