// Stand-in for the host platform's form view: a page that shows forms and messages (kd.bos.host.HostFormView prints them).
package kd.bos.form;

public interface IFormView {
	String getPageId();

	FormShowParameter getFormShowParameter();

	void showForm(FormShowParameter parameter);

	void showMessage(String message);

	void sendFormAction(IFormView view);
}
