// Stand-in for Realm's RealmObject (Realm is not served here): the base of the stored model classes.
package io.realm;

public abstract class RealmObject {
    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
