// Stand-in for io.realm.RealmQuery (Realm cannot run on the JVM): filters and sorts the stored
// objects of one class. Field names are checked against the class as Realm does.
package io.realm;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final Class<?> clazz;
    private final List<E> rows;

    RealmQuery(Class<?> clazz, List<E> rows) {
        this.clazz = clazz;
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        Field field = RealmStore.field(clazz, fieldName);
        rows.removeIf(row -> !Objects.equals(RealmStore.get(row, field), value));
        return this;
    }

    public RealmQuery<E> in(String fieldName, Object[] values) {
        Field field = RealmStore.field(clazz, fieldName);
        List<Object> accepted = Arrays.asList(values);
        rows.removeIf(row -> !accepted.contains(RealmStore.get(row, field)));
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = RealmStore.field(clazz, fieldName);
        Comparator<E> order = Comparator.comparing(row -> (Comparable) RealmStore.get(row, field),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        rows.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        return this;
    }

    /**
     * The rows are those copied when the query was made, so the results never update, unlike
     * Realm's live results.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(rows);
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
