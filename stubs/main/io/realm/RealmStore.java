// Stand-in for the storage inside io.realm (Realm cannot run on the JVM). One store per configuration
// name keeps the managed objects by class name and primary key. Each committed transaction writes
// them as JSON (Gson) to the file of that name in the app's files folder (the Context given to
// Realm.init); the file is read back on first use. Linked objects are written inside the objects
// that link to them and joined again by primary key when read.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RealmStore {
    static Context context;
    static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realm-async");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final RealmConfiguration configuration;
    private final File file;
    private final Map<String, Class<?>> classes = new HashMap<>();
    private final Map<String, Map<Object, RealmModel>> tables = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    return field.getAnnotation(Ignore.class) != null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            }).create();
    private long version = -1;
    private String committed;
    private volatile Thread writer;

    private RealmStore(RealmConfiguration configuration) {
        this.configuration = configuration;
        file = new File(context.getFilesDir(), configuration.getRealmFileName());
        for (Class<?> clazz : configuration.getModelClasses()) {
            classes.put(clazz.getSimpleName(), clazz);
        }
        try {
            committed = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        load(committed);
    }

    static synchronized RealmStore of(RealmConfiguration configuration) {
        // A second configuration with the same file name gets the first one's store, and its own
        // settings are not used; Realm throws when configurations for one file differ.
        return STORES.computeIfAbsent(configuration.getRealmFileName(), name -> new RealmStore(configuration));
    }

    /** A new store gets its version and initial data; an older one is migrated. */
    synchronized void prepare() {
        long old = version;
        long target = configuration.getSchemaVersion();
        // A stored version above the configured one is accepted here, whereas Realm refuses to
        // open such a file.
        if (old >= 0 && old >= target) {
            return;
        }
        write(() -> {
            if (old >= 0 && configuration.getMigration() != null) {
                configuration.getMigration().migrate(new DynamicRealm(this), old, target);
            }
            version = target;
            if (old < 0 && configuration.getInitialDataTransaction() != null) {
                configuration.getInitialDataTransaction().execute(new Realm(this));
            }
        });
    }

    synchronized void write(Runnable body) {
        if (writer == Thread.currentThread()) {
            throw new IllegalStateException("Nested transactions are not allowed.");
        }
        writer = Thread.currentThread();
        try {
            body.run();
            // As Realm's setters do: objects set on stored objects are stored too.
            Map<Object, Object> done = new IdentityHashMap<>();
            for (Map<Object, RealmModel> rows : new ArrayList<>(tables.values())) {
                for (RealmModel row : new ArrayList<>(rows.values())) {
                    for (Field field : fields(row.getClass())) {
                        Object value = get(row, field);
                        if (value instanceof RealmList) {
                            @SuppressWarnings("unchecked")
                            RealmList<Object> list = (RealmList<Object>) value;
                            list.replaceAll(element -> copyValue(element, done, true));
                        } else {
                            set(row, field, copyValue(value, done, true));
                        }
                    }
                }
            }
        } catch (RuntimeException | Error e) {
            load(committed);
            throw e;
        } finally {
            writer = null;
        }
        committed = save();
        for (Listener listener : listeners) {
            listener.notifyIfChanged();
        }
    }

    boolean isInTransaction() {
        return writer == Thread.currentThread();
    }

    synchronized <E> List<E> rows(String className) {
        @SuppressWarnings("unchecked")
        List<E> rows = new ArrayList<>((Collection<E>) tables.getOrDefault(className, Collections.emptyMap()).values());
        return rows;
    }

    Class<?> modelClass(String className) {
        return classes.get(className);
    }

    synchronized <E extends RealmModel> E copyIn(E object) {
        checkWriting();
        return copyIn(object, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmModel> E copyIn(E object, Map<Object, Object> done) {
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        if (object instanceof RealmObject && ((RealmObject) object).store == this) {
            return object;
        }
        Class<?> clazz = object.getClass();
        Map<Object, RealmModel> rows = tables.computeIfAbsent(clazz.getSimpleName(), name -> new LinkedHashMap<>());
        RealmModel row = rows.get(key(object));
        if (row == null) {
            row = newInstance(clazz);
            manage(row);
        }
        done.put(object, row);
        for (Field field : fields(clazz)) {
            set(row, field, copyValue(get(object, field), done, true));
        }
        rows.put(key(row), row);
        return (E) row;
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> E copyOut(E object, Map<Object, Object> done) {
        // An unmanaged object is deep-copied too, whereas Realm's copyFromRealm refuses one.
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        RealmModel copy = newInstance(object.getClass());
        done.put(object, copy);
        for (Field field : fields(object.getClass())) {
            set(copy, field, copyValue(get(object, field), done, false));
        }
        return (E) copy;
    }

    private Object copyValue(Object value, Map<Object, Object> done, boolean in) {
        if (value instanceof RealmModel) {
            return in ? copyIn((RealmModel) value, done) : copyOut((RealmModel) value, done);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(copyValue(element, done, in));
            }
            return list;
        }
        return value;
    }

    synchronized RealmModel create(String className, Object primaryKeyValue) {
        checkWriting();
        Class<?> clazz = classes.get(className);
        // The object made is an instance of the model class, where Realm's DynamicRealm gives a
        // DynamicRealmObject.
        RealmModel row = newInstance(clazz);
        set(row, primaryKey(clazz), primaryKeyValue);
        manage(row);
        // An object already stored under this primary key is replaced, where Realm throws a
        // primary key constraint exception.
        tables.computeIfAbsent(className, name -> new LinkedHashMap<>()).put(key(row), row);
        return row;
    }

    /** Removes the object, and every link and list entry that points at it. */
    synchronized void delete(RealmModel object) {
        checkWriting();
        // The deleted object keeps its store and its field values, so it still reads as managed
        // and a second delete does nothing, whereas in Realm it becomes invalid and reading it
        // throws.
        tables.getOrDefault(object.getClass().getSimpleName(), Collections.emptyMap()).remove(key(object));
        for (Map<Object, RealmModel> rows : tables.values()) {
            for (RealmModel row : rows.values()) {
                for (Field field : fields(row.getClass())) {
                    Object value = get(row, field);
                    if (value == object) {
                        set(row, field, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(element -> element == object);
                    }
                }
            }
        }
    }

    synchronized void addListener(RealmModel object, RealmChangeListener<?> listener) {
        Looper looper = Looper.myLooper();
        // On a thread without a Looper the listener is still added and is later run on the
        // committing thread, whereas Realm refuses to add a listener there.
        listeners.add(new Listener(object, listener, looper == null ? null : new Handler(looper)));
    }

    private void checkWriting() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private String save() {
        JsonObject all = new JsonObject();
        for (Map.Entry<String, Map<Object, RealmModel>> table : tables.entrySet()) {
            JsonArray rows = new JsonArray();
            for (RealmModel row : table.getValue().values()) {
                rows.add(gson.toJsonTree(row));
            }
            all.add(table.getKey(), rows);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", version);
        root.add("tables", all);
        String json = root.toString();
        try {
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return json;
    }

    /** Sets the tables to the given committed state, keeping the objects already handed out. */
    private void load(String json) {
        Map<String, Map<Object, RealmModel>> loaded = new HashMap<>();
        version = -1;
        if (json != null) {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            version = root.get("version").getAsLong();
            for (Map.Entry<String, JsonElement> table : root.getAsJsonObject("tables").entrySet()) {
                Class<?> clazz = classes.get(table.getKey());
                if (clazz == null) {
                    continue;
                }
                Map<Object, RealmModel> old = tables.getOrDefault(table.getKey(), Collections.emptyMap());
                Map<Object, RealmModel> rows = new LinkedHashMap<>();
                for (JsonElement element : table.getValue().getAsJsonArray()) {
                    RealmModel parsed = (RealmModel) gson.fromJson(element, clazz);
                    RealmModel row = old.getOrDefault(key(parsed), parsed);
                    for (Field field : fields(clazz)) {
                        set(row, field, get(parsed, field));
                    }
                    manage(row);
                    rows.put(key(row), row);
                }
                loaded.put(table.getKey(), rows);
            }
        }
        tables.clear();
        tables.putAll(loaded);
        for (Map<Object, RealmModel> rows : tables.values()) {
            for (RealmModel row : rows.values()) {
                for (Field field : fields(row.getClass())) {
                    Object value = get(row, field);
                    if (value instanceof RealmModel) {
                        set(row, field, stored(value));
                    } else if (value instanceof RealmList) {
                        @SuppressWarnings("unchecked")
                        RealmList<Object> list = (RealmList<Object>) value;
                        list.replaceAll(this::stored);
                        list.removeIf(Objects::isNull);
                    }
                }
            }
        }
    }

    /** The stored object with the same class and primary key, or null. */
    private Object stored(Object value) {
        return tables.getOrDefault(value.getClass().getSimpleName(), Collections.emptyMap()).get(key(value));
    }

    private void manage(RealmModel row) {
        if (row instanceof RealmObject) {
            ((RealmObject) row).store = this;
        }
    }

    /** The primary key, or the object itself for a class without one. */
    private static Object key(Object object) {
        Field primaryKey = primaryKey(object.getClass());
        return primaryKey == null ? object : get(object, primaryKey);
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /** The stored fields: those of the class and its superclasses, less static, transient and @Ignore. */
    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isAnnotationPresent(Ignore.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object get(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object object, Field field, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmModel newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmModel) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A change listener on one object; told, on the thread that added it, when a commit changed it. */
    private final class Listener {
        private final RealmModel object;
        private final RealmChangeListener<?> listener;
        private final Handler handler;
        private String state;

        Listener(RealmModel object, RealmChangeListener<?> listener, Handler handler) {
            this.object = object;
            this.listener = listener;
            this.handler = handler;
            state = gson.toJson(object);
        }

        @SuppressWarnings("unchecked")
        void notifyIfChanged() {
            String now = gson.toJson(object);
            if (now.equals(state)) {
                return;
            }
            state = now;
            Runnable call = () -> ((RealmChangeListener<Object>) listener).onChange(object);
            if (handler == null) {
                call.run();
            } else {
                handler.post(call);
            }
        }
    }
}
