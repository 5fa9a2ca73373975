// Stand-in for Realm (not served here): a small in-memory object database, one store per process
// shared by every instance. Found objects are the stored objects themselves.
package io.realm;

import android.os.Handler;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.realm.annotations.PrimaryKey;

public class Realm implements Closeable {
    private static final List<Object> store = new ArrayList<>();
    private static final List<Runnable> listeners = new ArrayList<>();
    private static long version;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /**
     * Does nothing here, and the instance stays usable; Realm releases the instance on close.
     */
    @Override
    public void close() {
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * Replaces the stored object of the same class whose primary key has the same value, else adds.
     */
    public void insertOrUpdate(Object object) {
        // This stub works outside a write transaction, unlike Realm, which throws there.
        synchronized (store) {
            for (Field field : fields(object.getClass())) {
                if (!field.isAnnotationPresent(PrimaryKey.class)) continue;
                Object key = get(object, field.getName());
                for (int i = 0; i < store.size(); i++) {
                    Object old = store.get(i);
                    if (old.getClass() == object.getClass() && key.equals(get(old, field.getName()))) {
                        store.set(i, object);
                        return;
                    }
                }
            }
            if (!store.contains(object)) store.add(object);
        }
    }

    /**
     * Runs the transaction now and tells the listeners of the commit; what it throws is thrown on.
     */
    public void executeTransaction(Transaction transaction) {
        // If execute throws, this stub still counts the commit and keeps the writes made so far,
        // while Realm cancels the transaction.
        try {
            transaction.execute(this);
        } finally {
            commit();
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        executeTransactionAsync(transaction, null, onError);
    }

    /**
     * Runs the transaction later on this thread's looper, then calls onSuccess, or onError if it
     * threw.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                       Transaction.OnError onError) {
        // Runs on the calling thread's looper with this instance, unlike Realm, which runs the
        // transaction on a background thread.
        new Handler().post(() -> {
            try {
                executeTransaction(transaction);
            } catch (Throwable e) {
                if (onError != null) onError.onError(e);
                return;
            }
            if (onSuccess != null) onSuccess.onSuccess();
        });
    }

    private static void commit() {
        List<Runnable> copy;
        synchronized (store) {
            version++;
            copy = new ArrayList<>(listeners);
        }
        for (Runnable listener : copy) listener.run();
    }

    static long version() {
        synchronized (store) {
            return version;
        }
    }

    static List<Object> objects() {
        synchronized (store) {
            return new ArrayList<>(store);
        }
    }

    static void delete(Object object) {
        synchronized (store) {
            store.removeIf(o -> o == object);
        }
    }

    static void addChangeListener(Runnable listener) {
        synchronized (store) {
            listeners.add(listener);
        }
    }

    static void removeChangeListener(Runnable listener) {
        synchronized (store) {
            listeners.remove(listener);
        }
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) fields.add(field);
        }
        return fields;
    }

    static Object get(Object object, String name) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(name)) {
                try {
                    field.setAccessible(true);
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getName());
    }
}
