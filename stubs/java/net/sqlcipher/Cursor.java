// Stand-in for SQLCipher's net.sqlcipher.Cursor: the cursor type the data sources read, an
// android.database.Cursor (its FIELD_TYPE_* constants included) over the rows of the stand-in database.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
