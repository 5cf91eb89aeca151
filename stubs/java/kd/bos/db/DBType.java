// Stand-in for the host platform's database type: the kinds of database an account may use.
package kd.bos.db;

public enum DBType {
    H2
}
