// Stand-in for the host platform's list show parameter: a form show parameter that opens an entity's list.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private String billFormId;

	public String getBillFormId() { return billFormId; }
	public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
}
