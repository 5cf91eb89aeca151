// Stand-in for the host platform's data-centre account: only its id.
package kd.bos.dc.api.model;

public class Account {
    private final String accountId;

    public Account(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
