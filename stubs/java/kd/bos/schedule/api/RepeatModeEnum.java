// Stand-in for the host platform's plan repeat mode: how often a plan fires.
package kd.bos.schedule.api;

public enum RepeatModeEnum {
	NONE
}
