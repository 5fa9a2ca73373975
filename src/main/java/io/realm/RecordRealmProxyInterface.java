/*
 * Declares Realm proxy getter and setter pairs for a record's name string and four boolean flags:
 * marked, listened, from quick record, and synced with phone.
 */
package io.realm;

public interface RecordRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public boolean realmGet$isMarked();
    public void realmSet$isMarked(boolean value);
    public boolean realmGet$isListened();
    public void realmSet$isListened(boolean value);
    public boolean realmGet$isFromQuickRecord();
    public void realmSet$isFromQuickRecord(boolean value);
    public boolean realmGet$isSyncedWithPhone();
    public void realmSet$isSyncedWithPhone(boolean value);
}
