// Stand-in for the host scheduler's message handler of a task.
package kd.bos.schedule.api;

public interface MessageHandler {
}
