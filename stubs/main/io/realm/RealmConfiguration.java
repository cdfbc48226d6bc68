// Stand-in for io.realm.RealmConfiguration (Realm cannot run on the JVM): the file name, schema
// version, model classes, migration and initial data of a store.
package io.realm;

import io.realm.annotations.RealmModule;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmConfiguration {
    private final String name;
    private final long schemaVersion;
    private final List<Class<?>> classes;
    private final RealmMigration migration;
    private final Realm.Transaction initialData;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        classes = Collections.unmodifiableList(builder.classes);
        migration = builder.migration;
        initialData = builder.initialData;
    }

    public String getRealmFileName() {
        return name;
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    public RealmMigration getMigration() {
        return migration;
    }

    public Realm.Transaction getInitialDataTransaction() {
        return initialData;
    }

    List<Class<?>> getModelClasses() {
        return classes;
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private final List<Class<?>> classes = new ArrayList<>();
        private RealmMigration migration;
        private Realm.Transaction initialData;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * A negative version is kept as given here, whereas Realm's builder throws
         * IllegalArgumentException for it.
         */
        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        /** Takes the model classes from each module's @RealmModule(classes = ...). */
        public Builder modules(Object baseModule, Object... additionalModules) {
            List<Object> modules = new ArrayList<>();
            modules.add(baseModule);
            Collections.addAll(modules, additionalModules);
            for (Object module : modules) {
                // A module class without @RealmModule gives a NullPointerException here, where
                // Realm's builder throws IllegalArgumentException.
                Collections.addAll(classes, module.getClass().getAnnotation(RealmModule.class).classes());
            }
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder initialData(Realm.Transaction transaction) {
            this.initialData = transaction;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
