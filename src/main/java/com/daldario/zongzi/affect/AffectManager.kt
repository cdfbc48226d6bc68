/*
 * Keeps the in-memory lists of borders and filters and prepares an item's files on demand. The
 * lists are filled once, on first access, and nothing here removes items or reloads them. Callers
 * read the lists, look items up by id, and pass an item to loadAffect. That method copies the
 * item's asset into targetFolder off the main thread unless isDownloaded already reports it
 * present.
 */
package com.daldario.zongzi.affect

import android.net.Uri
import android.os.Environment
import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.util.AffectStorage
import com.daldario.zongzi.util.FileWriter
import com.daldario.zongzi.util.ZipExtractor
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Callable

object AffectManager {

    private val borderItems = mutableListOf<AffectItem>()

    private val filterItems = mutableListOf<AffectItem>()

    /**
     * Entry i - 1 gives the name (first) and id (second) for filters/$i.zip, so the filters assets
     * must not outnumber these 16 pairs.
     */
    private val filterNames = arrayOf(
        "C1" to "1",
        "C2" to "2",
        "C3" to "3",
        "C4" to "4",
        "Y1" to "5",
        "Y2" to "6",
        "Y3" to "7",
        "N1" to "8",
        "N2" to "9",
        "M1" to "10",
        "M2" to "11",
        "M3" to "12",
        "F1" to "13",
        "F2" to "14",
        "F3" to "15",
        "F4" to "16"
    )

    /**
     * This call order fixes list order: bread frames land after the asset borders.
     */
    init {
        loadBorders()
        loadBreadFrames()
        loadFilters()
    }

    /** 美化边框列表。 */
    val borders: List<AffectItem>
        get() = borderItems

    /** 滤镜列表。 */
    val filters: List<AffectItem>
        get() = filterItems

    private fun loadBorders() {
        // borders 目录下的文件数
        val endIndex = ZongziApplication.instance.assets.list("borders")?.size ?: return
        // sourceFile comes from the counter, not the listed names, so 3 entries yield
        // borders/1.zip to borders/3.zip; an empty folder adds nothing.
        for (i in 1..endIndex) {
            borderItems.add(
                AffectItem(
                    id = "$i",
                    name = "B$i",
                    sourceFile = "borders/$i.zip",
                    thumbnail = Uri.parse("asset:///border_thumbnails/$i.png"),
                    selectedThumbnail = Uri.parse("asset:///border_thumbnails/$i.png"),
                    targetFolder = File(AffectStorage.affectDir, "borders").absolutePath
                )
            )
        }
    }

    private fun loadFilters() {
        // filters 目录下的文件数
        val endIndex = ZongziApplication.instance.assets.list("filters")?.size ?: return
        for (i in 1..endIndex) {
            filterItems.add(
                AffectItem(
                    id = filterNames[i - 1].second,
                    name = filterNames[i - 1].first,
                    sourceFile = "filters/$i.zip",
                    thumbnail = Uri.parse("asset:///filter_thumbnails/$i.png"),
                    selectedThumbnail = Uri.parse("asset:///filter_thumbnails/$i.png"),
                    targetFolder = File(AffectStorage.affectDir, "filters").absolutePath
                )
            )
        }
    }

    private fun loadBreadFrames() {
        // A missing folder makes listFiles yield null, and the resulting exception is caught,
        // leaving only asset borders. Sorting parses the text after the last hyphen, so
        // "bread-frame-2" comes before "bread-frame-10".
        try {
            // 加载文件夹
            val folder = File(Environment.getExternalStorageDirectory(), "shader-v2/bread")
            // 过滤文件名
            folder.listFiles().filter { it.isDirectory && it.name.contains(Regex("""bread-frame-\d+""")) }
                // 升序
                .sortedBy { it.name.substringAfterLast("-").toInt() }
                .forEach {
                    // The folder name has no "btr" ending, so the item counts as ready when
                    // <folder>/<name>/shader.json exists.
                    borderItems.add(
                        AffectItem(
                            id = "test-${it.name}",
                            name = "test-${it.name}",
                            sourceFile = it.name,
                            thumbnail = Uri.EMPTY,
                            selectedThumbnail = Uri.EMPTY,
                            targetFolder = folder.absolutePath
                        )
                    )
                }
        } catch (e: Exception) {
        }
    }

    /** 通过 ID 获取边框。 */
    fun findBorder(id: String) = borderItems.findById(id)

    /** 通过 ID 获取滤镜。 */
    fun findFilter(id: String) = filterItems.findById(id)

    /** 加载美化素材。 */
    fun loadAffect(affect: AffectItem): Maybe<AffectItem> {
        // Items already present are returned at once. Otherwise the copy runs on the io scheduler
        // and the result arrives on the main thread. cache() lets later subscribers to this Maybe
        // reuse the first run.
        return if (affect.isDownloaded()) Maybe.just(affect) else {
            Maybe.fromCallable(Callable {
                when {
                    // isDownloaded turns true only if the archive yields <zip name>/shader.json.
                    affect.sourceFile.endsWith("zip", ignoreCase = true) -> {
                        ZipExtractor.extractZip(
                            ZongziApplication.instance.assets.open(affect.sourceFile),
                            File(affect.targetFolder)
                        )
                    }
                    // The file is written under the same name that resolveBtrFile checks.
                    affect.sourceFile.endsWith("btr", ignoreCase = true) -> {
                        FileWriter.writeToFile(
                            ZongziApplication.instance.assets.open(affect.sourceFile),
                            affect.sourceFile.substringAfterLast("/"),
                            affect.targetFolder
                        )
                    }
                }
                // Any other ending, such as a bread-frame folder, copies nothing; open or write
                // failures reach the subscriber as onError.
                affect
            }).cache().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }

    private fun List<AffectItem>.findById(id: String): AffectItem? {
        // If ids repeat, the first match wins; the result is null when nothing matches.
        return firstOrNull { it.id == id }
    }

}
