// Stand-in for the host platform's form close callback: which plugin hears a form close, under which action id.
package kd.bos.form;

public class CloseCallBack {
	private String className;
	private String actionId;

	public CloseCallBack() {
	}

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public String getClassName() { return className; }
	public String getActionId() { return actionId; }
}
