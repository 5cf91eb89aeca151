// Stand-in for the host platform's form close callback: passed along with a job form; the stand-in host never closes a form.
package kd.bos.form;

public class CloseCallBack {
}
