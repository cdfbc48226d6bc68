/*
 * Holds a timeline stored in Realm, with an id, a title, a track count and its clips. Realm stores
 * the clips as one JSON string. The clips property parses that string with a new Gson on every
 * read, and serializes the whole list on every write. Malformed JSON is logged, reported and read
 * as an empty list. As in Asset, onChanged is not stored and is a no-op by default.
 */
package com.daldario.zongzi.timeline

import com.daldario.zongzi.clip.BeginState
import com.daldario.zongzi.clip.Timed
import com.daldario.zongzi.gson.Exclude
import com.daldario.zongzi.gson.GsonProvider
import com.daldario.zongzi.util.report
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import timber.log.Timber
import java.util.UUID

open class Timeline : RealmObject, Timed<Clip>, BeginState, Attachable {
    @PrimaryKey
    var timelineId: String = UUID.randomUUID().toString()
    var title: String = ""
    var trackCount: Int = 1

    @Exclude
    @Ignore
    override var onChanged: () -> Unit = NoOpAction

    // Clips are persisted as a JSON string.
    private var clipsJson: String? = null
    /**
     * Each read builds a new list, so editing the returned list leaves the stored JSON alone until
     * the list is assigned back. A null clipsJson reads as an empty list.
     */
    override var clips: List<Clip>
        get() = clipsJson?.let {
            try {
                // The TypeToken subclass keeps the generic List<Clip> type for Gson at runtime.
                return@let GsonProvider.createGson().fromJson<List<Clip>>(it, ClipListType().type)
            } catch (e: JsonSyntaxException) {
                Timber.e(e)
                e.report()
                return@let null
            } catch (e: JsonParseException) {
                Timber.e(e)
                e.report()
                return@let null
            }
        } ?: emptyList()
        set(value) {
            clipsJson = GsonProvider.createGson().toJson(value)
        }

    constructor()

    /**
     * The given projectId becomes the title.
     */
    constructor(projectId: String, trackCount: Int) : this() {
        title = projectId
        this.trackCount = trackCount
    }

    constructor(trackCount: Int, clips: List<Clip>) : this() {
        this.trackCount = trackCount
        this.clips = clips
    }

    /**
     * Copies only the id and title; trackCount and clips keep their current values. It returns
     * this so calls can be chained.
     */
    fun copyFrom(source: Timeline): Timeline {
        timelineId = source.timelineId
        title = source.title
        return this
    }

    private class ClipListType : TypeToken<List<Clip>>()
    private object NoOpAction : () -> Unit {
        override operator fun invoke() {
        }
    }
}
