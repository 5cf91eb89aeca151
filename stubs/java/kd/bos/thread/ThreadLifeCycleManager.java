// Stand-in for the host platform's thread life-cycle hooks: nothing to set up in process.
package kd.bos.thread;

public class ThreadLifeCycleManager {
    public static void start() {
    }

    public static void end() {
    }
}
