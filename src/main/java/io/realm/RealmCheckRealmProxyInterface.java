/*
 * Declares the getter and setter pair a Realm proxy uses for a name string field.
 */
package io.realm;

public interface RealmCheckRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
}
