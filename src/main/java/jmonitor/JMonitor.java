package jmonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One named timing: started by JMonitorFactory, stop logs the time elapsed since then.
 */
public class JMonitor {
    private static final Logger logger = LoggerFactory.getLogger(JMonitor.class);

    private final String name;
    private final long startNanos;

    JMonitor(String name) {
        this.name = name;
        this.startNanos = System.nanoTime();
    }

    public void stop() {
        logger.debug(name + " : " + (System.nanoTime() - startNanos) / 1000000 + " ms");
    }
}
