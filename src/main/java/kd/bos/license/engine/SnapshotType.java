/*
 * Three snapshot kinds, each mapped to the string code stored in the database and a readable
 * description; getDbValue returns the stored code.
 */
package kd.bos.license.engine;

public enum SnapshotType {
    BACKUP_SNAPSHOT("0", "Backup Snapshot"), TRIAL_SNAPSHOT("1", "Trial Snapshot"), SYSTEM_SNAPSHOT("2",
        "System Snapshot");

    private final String dbValue;
    private final String description;

    SnapshotType(String dbValue, String description) {
        this.dbValue = dbValue;
        this.description = description;
    }

    public String getDbValue() {
        return dbValue;
    }

    public String getDescription() {
        return description;
    }
}
