// Stand-in for the host platform's job progress form base: superclass of the module's job forms.
package kd.bos.schedule.form;

public class JobForm {
}
