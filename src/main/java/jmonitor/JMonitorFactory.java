package jmonitor;

public class JMonitorFactory {
    public static JMonitor start(String name) {
        return new JMonitor(name);
    }
}
