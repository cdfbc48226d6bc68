/*
 * Holds a project stored in Realm, which owns one timeline and a list of assets and also keeps
 * timestamps, a dirty flag and an aspect-ratio label. The timestamp and dirty-flag changes go
 * through changeWithManaged. That method applies a small action to the in-memory object, and to
 * its stored copy inside a transaction. managedIn looks up the stored copy by id, and findOrCreate
 * copies this object into a realm. clearChildrenIn deletes the timeline, every asset and then the
 * project row itself.
 */
package com.daldario.zongzi.timeline

import com.daldario.zongzi.clip.BeginState
import com.daldario.zongzi.media.AspectRatio
import com.daldario.zongzi.realm.RealmHolder
import com.daldario.zongzi.realm.runTransaction
import com.daldario.zongzi.video.CompositeSizeSettings
import com.daldario.zongzi.video.VideoSize
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class Project : RealmObject, BeginState {
    @PrimaryKey
    var id: String = UUID.randomUUID().toString()
        private set

    /**
     * Throws NullPointerException when no timeline has been assigned. The delete paths read it
     * first, so a project without a timeline throws before anything is removed.
     */
    val timelineOrThrow: Timeline
        get() = timeline ?: throw NullPointerException()

    val lastModified: Long
        get() = updatedAt

    /**
     * Looks up the output size from the label's aspect ratio and the current composite size
     * setting.
     */
    val renderConfig: VideoSize
        get() {
            return VideoSize.find(labelType, CompositeSizeSettings.compositeSize)
        }

    var createdAt: Long = System.currentTimeMillis()
        private set
    private var updatedAt: Long = 0

    var dirty: Boolean = false
        private set

    var assets: RealmList<Asset> = RealmList()
        private set

    /**
     * Each asset duration is narrowed to Int before summing; assets of 3000 and 2500 give 5500. A
     * duration outside the Int range wraps.
     */
    val totalDuration: Long
        get() {
            return assets.sumBy {
                it.duration.toInt()
            }.toLong()
        }

    private var timeline: Timeline? = null

    var label: String? = null
        private set

    /**
     * The label string is what gets stored. Reads parse it with AspectRatio.fromLabel, and writes
     * store the ratio's value.
     */
    var labelType: AspectRatio
        get() = AspectRatio.fromLabel(label)
        set(value) {
            label = value.value
        }

    constructor()

    fun markDirty(value: Boolean) {
        dirty = value
    }

    fun assignLabel(value: String?) {
        label = value
    }

    fun assignUpdatedAt(value: Long) {
        updatedAt = value
    }

    fun assignCreatedAt(value: Long) {
        createdAt = value
    }

    fun assignTimeline(value: Timeline?) {
        timeline = value
    }

    companion object {}
    /**
     * Sets both timestamps to the same instant, so after a touch updatedAt equals createdAt.
     */
    private class TouchTimestampAction(private val timestamp: Long) : (Project) -> Unit {
        override fun invoke(project: Project) {
            project.assignUpdatedAt(timestamp)
            project.assignCreatedAt(timestamp)
        }
    }

    /**
     * Deletes the timeline and the assets first. Once the project itself is deleted, its fields
     * can no longer be read.
     */
    private class ClearChildrenAction(private val project: Project) : (Realm) -> Unit {
        override fun invoke(realm: Realm) {
            project.timelineOrThrow.deleteFromRealm()
            project.assets.deleteAllFromRealm()
            project.deleteFromRealm()
        }
    }

    /**
     * Performs the same delete sequence as ClearChildrenAction; it is the body used when no realm
     * is passed in.
     */
    private class ClearChildrenRealmAction(private val project: Project) : (Realm) -> Unit {
        override operator fun invoke(realm: Realm) {
            project.timelineOrThrow.deleteFromRealm()
            project.assets.deleteAllFromRealm()
            project.deleteFromRealm()
        }
    }

    private object MarkDirtyAction: (Project) -> Unit {
        override operator fun invoke(project: Project) {
            project.markDirty(true)
        }
    }

    /**
     * Wraps a (Project) -> Unit change so it can run as a transaction body.
     */
    private class ApplyChangeAction (private val project: Project, private val action: (Project) -> Unit) : (Realm) -> Unit {
        override operator fun invoke(realm: Realm) {
            action(project)
        }
    }

    private object ClearDirtyAction : (Project) -> Unit {
        override operator fun invoke(project: Project) {
            project.markDirty(false)
        }
    }

    fun clearDirtyIn(realm: Realm) {
        changeWithManaged(realm, change = ClearDirtyAction)
    }

    fun clearChildrenIn(realm: Realm) {
        // Does nothing when the project has no stored copy.
        managedIn(realm)?.let { clearChildren(it, realm) }
    }

    /**
     * The change is applied to this object first unless it is the stored one, then to its stored
     * copy if there is one. The stored copy is created when managed is true. An open transaction is
     * reused; otherwise one is started.
     */
    private fun changeWithManaged(realm: Realm?, managed: Boolean = false, change: (Project) -> Unit) {
        // An unmanaged object can be changed at any time. A managed one is changed only below,
        // inside a transaction, because Realm rejects writes outside one.
        if (!isManaged) change(this)
        if (realm != null) {
            var target: Project? = managedIn(realm)
            if (target == null && managed) {
                target = findOrCreate(realm)
            }
            if (target != null) {
                if (realm.isInTransaction) {
                    change(target)
                } else {
                    realm.runTransaction(ApplyChangeAction(target, change))!!
                }
            }
        }
    }

    fun managedIn(realm: Realm): Project? {
        // A managed object is its own stored copy; otherwise the row is looked up by primary key,
        // with null when none is stored.
        return if (isManaged) this else realm.where(Project::class.java).equalTo("id", id).findFirst()
    }

    /**
     * Passes managed = true, so a project not yet stored is copied in and then stamped.
     */
    fun touch(realm: Realm?) {
        val now = System.currentTimeMillis()
        changeWithManaged(realm, managed = true, change = TouchTimestampAction(now))
    }

    /**
     * A null realm falls back to the shared RealmHolder realm. A realm already in a transaction
     * deletes directly, since Realm does not nest transactions.
     */
    private fun clearChildren(project: Project, realm: Realm?) {
        if (realm != null) {
            if (realm.isInTransaction) {
                project.timelineOrThrow.deleteFromRealm()
                project.assets.deleteAllFromRealm()
                project.deleteFromRealm()
            } else {
                realm.runTransaction(ClearChildrenAction(project))!!
            }
        } else {
            RealmHolder.realm.runTransaction(ClearChildrenRealmAction(project))!!
        }
    }

    /**
     * Passes managed = false, so a project with no stored copy is only flagged in memory.
     */
    fun markDirtyIn(realm: Realm) {
        changeWithManaged(realm, change = MarkDirtyAction)
    }

    /**
     * An exported project is no longer a draft: its updatedAt moves up to now, past createdAt.
     */
    fun markExported(realm: Realm) {
        val now = System.currentTimeMillis()
        // Also leaves a project that has no stored copy unstored.
        changeWithManaged(realm) { it.assignUpdatedAt(now) }
    }

    /**
     * Copies this object into the realm and opens a transaction when none is open. A null realm
     * throws NullPointerException.
     */
    fun findOrCreate(realm: Realm?): Project {
        val projectRef: Project? = if (realm != null) {
            if (realm.isInTransaction) {
                realm.copyToRealm(this)
            } else {
                realm.runTransaction { copyToRealm(this@Project) }
            }!!
        } else {
            null
        }
        return projectRef ?: throw NullPointerException()
    }
}
