/*
 * Wraps another ThreadFactory so that every thread it creates is marked as a daemon, which means
 * those threads do not keep the JVM running. The no-argument constructor wraps the default
 * executor factory.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory{
    private final ThreadFactory delegate;

    public DaemonThreadFactory() {
        this(Executors.defaultThreadFactory());
    }

    public DaemonThreadFactory(ThreadFactory factory) {
        if (factory == null)
            throw new NullPointerException("factory cannot be null");
        delegate = factory;
    }

    public Thread newThread(Runnable r) {
        Thread t = delegate.newThread(r);
        t.setDaemon(true);
        return t;
    }
}
