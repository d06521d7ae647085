/*
 * Base class giving records two protected int status fields, pending and hashCorrupted, with plain
 * accessors and no checks.
 */
package es.ralrenor.sirde.model;

public class SynchronizableObject {

    protected int pending;
    protected int hashCorrupted;

    /**
     * IS_PENDING and IS_CORRUPTED share the value 1, so a bare 1 only has meaning next to its
     * field; pending also allows SENT_FAILED.
     */
    public static final int IS_PENDING = 1;
    public static final int NOT_PENDING = 0;
    public static final int SENT_FAILED = 2;
    public static final int IS_CORRUPTED = 1;
    public static final int NOT_CORRUPTED = 0;

    public int getPending() {
        return pending;
    }

    public void setPending(int pending) {
        this.pending = pending;
    }

    public int getHashCorrupted() {
        return hashCorrupted;
    }

    public void setHashCorrupted(int hashCorrupted) {
        this.hashCorrupted = hashCorrupted;
    }

}
