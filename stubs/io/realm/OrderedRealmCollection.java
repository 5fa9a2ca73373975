// Stand-in for Realm's OrderedRealmCollection (Realm is not served here).
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
