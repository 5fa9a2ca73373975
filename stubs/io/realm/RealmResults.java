// Stand-in for Realm's RealmResults (Realm is not served here): the live result of a query. It is
// queried again when it is read after a committed write.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subscriptions.Subscriptions;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;
    private List<E> rows;
    private long version;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        refresh();
    }

    private void refresh() {
        version = Realm.version();
        rows = query.run();
    }

    private List<E> rows() {
        if (version != Realm.version()) refresh();
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public boolean isLoaded() {
        return true;
    }

    public void deleteAllFromRealm() {
        for (E row : new ArrayList<>(rows())) Realm.delete(row);
        rows = new ArrayList<>();
    }

    /**
     * Emits these results on subscription and again after every committed write.
     */
    public Observable<RealmResults<E>> asObservable() {
        return Observable.create(subscriber -> {
            Runnable listener = () -> subscriber.onNext(this);
            Realm.addChangeListener(listener);
            subscriber.add(Subscriptions.create(() -> Realm.removeChangeListener(listener)));
            subscriber.onNext(this);
        });
    }
}
