// Stand-in for the host platform's instance info: apps are not split, everything runs in this one process.
package kd.bos.instance;

public class Instance {

    public static boolean isAppSplit() {
        return false;
    }
}
