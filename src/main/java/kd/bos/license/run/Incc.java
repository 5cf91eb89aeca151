package kd.bos.license.run;

// Incremental user-group run; its only caller (UpdateLicGroupUser.runInccAsync) is never invoked,
// and nothing in the module defines work for it, so in() does nothing.
public class Incc {
    public Incc() {
    }

    public void in() {
    }
}
