// Stand-in for Realm's RealmQuery (Realm is not served here): conditions on fields of the model
// class, matched by name.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        // An unknown field name throws only when the query runs, while Realm rejects it here.
        conditions.add(o -> Objects.equals(Realm.get(o, field), value));
        return this;
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        conditions.add(o -> Objects.equals(Realm.get(o, field), value));
        return this;
    }

    public RealmQuery<E> in(String field, String[] values) {
        List<String> list = Arrays.asList(values);
        conditions.add(o -> list.contains(Realm.get(o, field)));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public RealmResults<E> findAllSorted(String field) {
        return findAllSorted(new String[]{field}, new Sort[]{Sort.ASCENDING});
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAllSorted(String[] fields, Sort[] sorts) {
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            // A null field value makes sorting throw here, while Realm sorts nulls.
            Comparator<Object> next = Comparator.comparing(o -> (Comparable<Object>) Realm.get(o, field));
            if (sorts[i] == Sort.DESCENDING) next = next.reversed();
            order = order == null ? next : order.thenComparing(next);
        }
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return run().size();
    }

    List<E> run() {
        List<E> rows = new ArrayList<>();
        for (Object o : Realm.objects()) {
            if (clazz.isInstance(o) && conditions.stream().allMatch(c -> c.test(o))) rows.add(clazz.cast(o));
        }
        if (order != null) rows.sort(order);
        return rows;
    }
}
