/*
 * Drives the app inside Robolectric as one long JUnit test. start restores the app data and
 * external storage kept in the phone folder, registers the system screens the app may open,
 * replays saved videos, launches the launcher activity and then runs each script line through
 * step. A list of Screen records stands for the back stack; follow, called from idle and settle,
 * opens the activities the app started, closes the ones that are finishing and passes their
 * results back, answers permission prompts and gives TextureViews their surfaces. After each step,
 * show prints the top view tree and saves a PNG, and the finally block copies the app's data
 * directory back into the phone folder.
 */
package com.daldario.zongzi.start

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import standin.PhoneCodecs
import standin.PhoneVideos
import java.io.File
import java.time.Duration

/**
 * Plays the phone's part for [Start], and no more: boots the Application of the manifest, then the launcher
 * activity; follows startActivity, startActivityForResult, setResult and finish as the system does; answers the
 * permission prompts; keeps the phone's storage in a folder (zongzi.phone, default phone/) from one start to
 * the next; takes the user's actions from the script (zongzi.script); after each step prints the top screen with
 * its texts and id names and writes a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class Phone {
    /**
     * One activity on the stack: requestCode is -1 for the launcher and for plain starts, and
     * caller is the screen that was on top when this one opened and receives its result.
     */
    private class Screen(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int, val caller: Screen?) {
        val activity: Activity get() = controller.get()
        /**
         * The permission request already answered, compared by identity, because
         * lastRequestedPermission keeps returning the same request after it has been answered.
         */
        var answered: ShadowActivity.PermissionsRequest? = null
    }

    /**
     * The last element is the top screen; an empty list means the app has closed, and the
     * remaining script lines are skipped.
     */
    private val stack = mutableListOf<Screen>()
    /**
     * Set by the refuse step; every prompt after that is denied until an allow step.
     */
    private var refuse = false
    /**
     * The number of toasts already reported, so that show prints only a newer one.
     */
    private var toasts = 0
    /**
     * Cleared at every run, so shots from an earlier run never mix with these.
     */
    private val shots = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private val app by lazy { RuntimeEnvironment.getApplication() }
    /**
     * The folder persists between runs; -Dzongzi.phone picks a different one.
     */
    private val phone = File(System.getProperty("zongzi.phone", "phone")).absoluteFile
    /** The phone's videos, a `video` step's line each (with the file where it lies on the phone): every start has them again. */
    private val videos = File(phone, "videos")
    /**
     * Scanner paths already printed, so that each is reported once even though the shadow's saved
     * list keeps growing.
     */
    private val scanned = mutableSetOf<String>()

    @Test
    fun start() {
        if (System.getProperty("zongzi.log") == "true") ShadowLog.stream = System.out
        // The app's data directory in Robolectric's temp folder; the saved copy from the phone
        // folder is laid over it before the app starts, so its files carry over from one run to
        // the next.
        val data = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.daldario.zongzi-dataDir").toFile()
        File(phone, "data").takeIf { it.exists() }?.copyRecursively(data, overwrite = true)
        // External storage and its public directory both point at phone/external and are reported
        // as mounted, so media saved there survive between runs.
        ShadowEnvironment.setExternalStorageDirectory(File(phone, "external").apply { mkdirs() }.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(File(phone, "external").toPath())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Robolectric's native graphics set up their Java class references on first use; from a background
        // thread that fails (java/nio/FloatBuffer not found), so the phone uses them on the main thread first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        try {
            println("Application: ${app.javaClass.name} started")
            // Makes starting an activity that nothing resolves an error, which is why
            // installSystem and installStore register the screens outside the app.
            shadowOf(app).checkActivities(true)
            installSystem()
            // Videos saved by earlier runs are added again before launch, through the same video
            // step.
            if (videos.exists()) videos.readLines().forEach { step(it) }
            launch()
            val script = System.getProperty("zongzi.script")?.let { File(it).readLines() } ?: emptyList()
            // Text after # is dropped and blank lines are removed before numbering, so step
            // numbers count only real steps.
            script.map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEachIndexed { i, line ->
                if (stack.isEmpty()) return@forEachIndexed
                println("== ${i + 1}: $line")
                step(line)
                settle()
                show(i + 1)
            }
        } finally {
            // The saved copy is replaced even when a step threw, so the next start finds the state
            // where this one stopped.
            File(phone, "data").deleteRecursively()
            data.copyRecursively(File(phone, "data"), overwrite = true)
        }
    }

    /** The phone's own screens that the app opens: the permission prompt and the app settings page. */
    private fun installSystem() {
        // Pairs each outside screen with the action it answers: the permission controller, under
        // its usual package when the package manager names none, and the app details page, which
        // is reached through a package: URI.
        val system = mapOf(
                ComponentName(app.packageManager.permissionControllerPackageName ?: "com.android.permissioncontroller", "GrantPermissionsActivity") to REQUEST_PERMISSIONS,
                ComponentName("com.android.settings", "InstalledAppDetails") to Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        for ((component, action) in system) {
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                if (action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) addDataScheme("package")
            })
        }
    }

    /** An app store on the phone: it opens market: links. */
    private fun installStore() {
        // No activity answers market: links until a script runs the store step.
        val store = ComponentName("com.android.vending", "AssetBrowserActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
    }

    private fun launch() {
        // If the launcher's class cannot be loaded, the stack stays empty, so every script step is
        // skipped.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val component = intent?.component
        val cls = component?.let { loadActivity(it.className) }
        if (cls == null) {
            println("The launcher screen (${component?.className}) is not in the build yet: it comes with the screens.")
            return
        }
        println("== 0: start")
        // setup takes the activity through create, start, resume and visible; request code -1 and
        // a null caller mark it as the root screen.
        stack += Screen(Robolectric.buildActivity(cls, intent).setup(), intent, -1, null)
        settle()
        show(0)
    }

    /**
     * Gives null only when no class of that name is on the classpath.
     */
    @Suppress("UNCHECKED_CAST")
    private fun loadActivity(name: String): Class<out Activity>? =
        try { Class.forName(name) as Class<out Activity> } catch (e: ClassNotFoundException) { null }

    private fun step(line: String) {
        // Splits on runs of whitespace: words[0] picks the action, and the later words are id
        // names, numbers or options; a missing word throws on the index.
        val words = line.split(Regex("\\s+"))
        when (words[0]) {
            "tap" -> tap(find(words[1]))
            "tap-at" -> touch(find(words[1]), listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), words[2].toFloat(), words[3].toFloat())
            "tap-item" -> touch(item(words[1], words[2].toInt()), listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            "press" -> touch(find(words[1]), listOf(MotionEvent.ACTION_DOWN))
            "release" -> touch(find(words[1]), listOf(MotionEvent.ACTION_UP))
            "long-press" -> {
                val view = find(words[1])
                touch(view, listOf(MotionEvent.ACTION_DOWN))
                // Holds the finger 100 ms past the long-press timeout, on both clocks, before
                // lifting it.
                idle(ViewConfiguration.getLongPressTimeout() + 100L)
                touch(view, listOf(MotionEvent.ACTION_UP))
            }
            "drag" -> drag(find(words[1]), words[2].toFloat(), words[3].toFloat())
            "drag-at" -> drag(find(words[1]), words[4].toFloat(), words[5].toFloat(), words[2].toFloat(), words[3].toFloat())
            "type" -> (find(words[1]) as EditText).append(line.substringAfter(words[1]).trim())
            "back" -> dialog()?.onBackPressed() ?: stack.last().activity.onBackPressed()
            "wait" -> idle(words[1].toLong())
            "store" -> installStore()
            "page-loads" -> webView()!!.let {
                val web = shadowOf(it)
                // The optional second word is the progress percent, 100 when absent; the page is
                // started and finished only at 100, so a smaller value leaves the page loading.
                val progress = words.getOrNull(1)?.toInt() ?: 100
                if (progress == 100) web.webViewClient.onPageStarted(it, it.url, null)
                web.webChromeClient?.onProgressChanged(it, progress)
                if (progress == 100) web.webViewClient.onPageFinished(it, it.url)
            }
            "page-fails" -> webView()!!.let {
                // The second word is the error code and the rest of the line its description; the
                // page is then marked finished.
                val client = shadowOf(it).webViewClient
                @Suppress("DEPRECATION")
                client.onReceivedError(it, words[1].toInt(), line.substringAfter(words[1]).trim(), it.url)
                client.onPageFinished(it, it.url)
            }
            "revoke" -> shadowOf(app).denyPermissions(*words.drop(1).map { "android.permission.$it" }.toTypedArray())
            "refuse" -> refuse = true
            "allow" -> refuse = false
            "video" -> {
                // Every word after the path is key=value; album, date, duration, width and height
                // must all be present, because getValue throws on a missing key.
                val opt = words.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
                val duration = opt.getValue("duration").toLong()
                val (width, height) = opt.getValue("width").toInt() to opt.getValue("height").toInt()
                // Only the file name of the given path is kept, so "video /x/a.mp4 album=Camera …"
                // is placed at <external>/DCIM/Camera/a.mp4.
                val path = File(Environment.getExternalStorageDirectory(), "DCIM/${opt.getValue("album")}/${File(words[1]).name}").absolutePath
                PhoneVideos.add(app, File(words[1]), duration, width, height, opt.getValue("album"), opt.getValue("date").toLong())
                PhoneCodecs.add(path, duration, width, height)
                // Any earlier line for the same phone path is dropped, so adding a video twice
                // keeps a single line. The line is saved as "video <phone path> <options>", so
                // when it is replayed at start-up its name and album lead back to the same place.
                val kept = videos.takeIf { it.exists() }?.readLines()?.filterNot { it.split(' ')[1] == path } ?: emptyList()
                videos.writeText((kept + (listOf("video", path) + words.drop(2)).joinToString(" ")).joinToString("\n", postfix = "\n"))
            }
            else -> println("unknown step: $line")
        }
    }

    /**
     * The showing dialog's window if there is one, else the top activity's, so find and show work
     * on what the user sees.
     */
    private fun root(): View = dialog()?.window?.decorView ?: stack.last().activity.window.decorView

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * "screen" names the whole window; any other word is an id name in the app's package. An
     * unknown name gives id 0, which matches no view, so the step throws.
     */
    private fun find(name: String): View {
        if (name == "screen") return root()
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return root().findViewById(id) ?: throw IllegalArgumentException("no view '$name' on screen")
    }

    /** The web page shown: the network's answer to it is given by the script (page-loads, page-fails). */
    private fun webView(view: View = root()): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    private fun item(name: String, index: Int): View {
        val list = find(name)
        // For a RecyclerView the index is an adapter position, and only items that are laid out
        // are found; any other list takes its index-th child.
        val item = if (list is RecyclerView) list.layoutManager?.findViewByPosition(index) else (list as ViewGroup).getChildAt(index)
        return item ?: throw IllegalArgumentException("no item $index in '$name'")
    }

    /** The phone's compositor: a shown TextureView gets its SurfaceTexture, as on a device when it is first drawn. */
    private fun composite(view: View) {
        // Happens once per view, because isAvailable turns true after setSurfaceTexture; a view
        // that has no width yet or is hidden waits for a later follow.
        if (view is TextureView && !view.isAvailable && view.width > 0 && view.isShown) {
            val texture = SurfaceTexture(0)
            view.setSurfaceTexture(texture)
            view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) composite(view.getChildAt(i))
    }

    /** A finger on the view: the touch goes to the view, or to the clickable view around it that takes it. */
    private fun tap(view: View) {
        // Walks up from the view, the view itself included, to the first clickable or
        // long-clickable one; when there is none, the view itself takes the touch.
        val target = generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable || it.isLongClickable } ?: view
        val (at, from) = IntArray(2).also { view.getLocationOnScreen(it) } to IntArray(2).also { target.getLocationOnScreen(it) }
        // The touch lands on the view's centre in the target's coordinates: a 40×40 view at
        // (100,200) inside a target at (80,150) is touched at (40,70).
        touch(target, listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), at[0] - from[0] + view.width / 2f, at[1] - from[1] + view.height / 2f)
    }

    /**
     * The down time of the current gesture, kept between touch calls so that later moves and the
     * up belong to the last down.
     */
    private var downTime = 0L

    /**
     * Each event gets the current uptime; by default the point is the view's centre, in the view's
     * own coordinates.
     */
    private fun touch(view: View, actions: List<Int>, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        for (action in actions) {
            val now = SystemClock.uptimeMillis()
            if (action == MotionEvent.ACTION_DOWN) downTime = now
            val event = MotionEvent.obtain(downTime, now, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            // Puts 20 ms on both clocks between events, so that work posted by one event runs
            // before the next event.
            idle(20)
        }
    }

    /**
     * dx and dy are the whole distance; drag-at gives a start point, and drag starts at the view's
     * centre.
     */
    private fun drag(view: View, dx: Float, dy: Float, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        touch(view, listOf(MotionEvent.ACTION_DOWN), x, y)
        // Ten moves of a tenth each: a dx of 100 moves the finger 10 px at a time until it has
        // gone 100.
        for (i in 1..10) touch(view, listOf(MotionEvent.ACTION_MOVE), x + dx * i / 10, y + dy * i / 10)
        // The finger stops before it lifts, so nothing flings on.
        repeat(8) { touch(view, listOf(MotionEvent.ACTION_MOVE), x + dx, y + dy) }
        touch(view, listOf(MotionEvent.ACTION_UP), x + dx, y + dy)
    }

    /** Lets [ms] of time pass on the phone's clock and the real one (background work runs in real time). */
    private fun idle(ms: Long) {
        // Time passes in slices of at most 50 ms, so 120 ms runs as 50, 50 and 20, and follow sees
        // starts and finishes as they happen.
        var left = ms
        while (left > 0) {
            val slice = minOf(50L, left)
            // The real sleep comes first, so background threads get the same span as the looper
            // before it runs.
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
            follow()
        }
    }

    private fun settle() {
        // Ten rounds of idling, following and a 20 ms sleep let background work that posts to the
        // main thread arrive before the screen is described.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idle()
            follow()
            Thread.sleep(20)
        }
    }

    /** What the system does between the app's calls: starts, results, finishes and permission prompts. */
    private fun follow() {
        // Loops until no start is waiting and no screen is finishing, because opening or closing
        // one screen can start or finish another.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Each start comes off the shadow's queue once; a plain startActivity comes with
            // request code -1, so close sends it no result.
            val started = shadowOf(app).nextStartedActivityForResult
            if (started != null) {
                open(started.intent, started.requestCode)
                continue
            }
            // Of the finishing screens, the one nearest the top is closed first.
            val finished = stack.lastOrNull { it.activity.isFinishing } ?: break
            close(finished)
        }
        // scanned.add returns false for a path already seen, so each scanned path is printed once.
        ShadowMediaScannerConnection.getSavedPaths().filter { scanned.add(it) }.forEach { println("  -> media scanner: $it") }
        stack.lastOrNull()?.let {
            answerPermissions(it)
            // Runs after every follow, so views shown during this turn get their surfaces.
            composite(it.activity.window.decorView)
        }
    }

    private fun open(intent: Intent, requestCode: Int) {
        // An explicit component wins; otherwise the package manager resolves the default-category
        // activity.
        val info = app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        val component = intent.component ?: info?.let { ComponentName(it.packageName, it.name) }
        // Only activities of the app's own package are built. Others are printed, except the
        // permission prompt, which is passed over silently because answerPermissions answers it.
        val cls = component?.takeIf { it.packageName == app.packageName }?.let { loadActivity(it.className) }
        if (cls == null) {
            if (intent.action != REQUEST_PERMISSIONS) println("  -> outside the app: ${intent.action} ${intent.dataString ?: ""}")
            return
        }
        val existing = stack.lastOrNull { it.activity.javaClass == cls }
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // With both CLEAR_TOP and SINGLE_TOP set and the class already on the stack, the screens
        // above it are finished, and follow then closes them; the existing screen gets the intent
        // as a new intent instead of a second instance being built.
        if (existing != null && intent.flags and flags == flags) {
            stack.drop(stack.indexOf(existing) + 1).forEach { it.activity.finish() }
            existing.controller.newIntent(intent)
            return
        }
        val caller = stack.lastOrNull()
        // The screen underneath is paused and stopped, not destroyed, as it goes to the back.
        caller?.controller?.pause()?.stop()
        stack += Screen(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode, caller)
    }

    private fun close(screen: Screen) {
        stack.remove(screen)
        val caller = screen.caller
        val shadow = shadowOf(screen.activity)
        screen.controller.pause().stop().destroy()
        // A result goes back only to a caller still on the stack, and only for a start made with a
        // request code; the caller resumes only if it is now on top.
        if (caller != null && caller in stack) {
            if (screen.requestCode >= 0) {
                shadowOf(caller.activity).receiveResult(screen.intent, shadow.resultCode, shadow.resultIntent)
            }
            if (caller == stack.last()) caller.controller.restart().resume()
        }
        if (stack.isEmpty()) println("The app has closed.")
    }

    private fun answerPermissions(screen: Screen) {
        // Nothing to do until the top activity has asked for permissions.
        val request = shadowOf(screen.activity).lastRequestedPermission ?: return
        if (request === screen.answered) return
        screen.answered = request
        val permissions = request.requestedPermissions
        // Every permission in the request gets the same answer, and it is recorded in the app's
        // permission state before the callback, so checks made inside onRequestPermissionsResult
        // agree with it.
        if (refuse) shadowOf(app).denyPermissions(*permissions) else shadowOf(app).grantPermissions(*permissions)
        val result = if (refuse) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
        println("  permission prompt ${permissions.joinToString()}: ${if (refuse) "refused" else "allowed"}")
        screen.activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        // Runs the work the callback posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(index: Int) {
        if (stack.isEmpty()) return
        val dialog = dialog()
        println(if (dialog != null) "dialog over ${stack.last().activity.javaClass.simpleName}" else stack.last().activity.javaClass.simpleName)
        val root = root()
        describe(root, "  ")
        // The shown count only rises, so comparing it with toasts reports the newest toast once
        // per step, even when several were shown.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            // A toast with a custom view has no text of its own, so the texts of its TextViews are
            // joined instead.
            println("  toast: ${ShadowToast.getTextOfLatestToast() ?: texts(ShadowToast.getLatestToast().view)}")
        }
        // A root that is not laid out yet has no size and gets no shot.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Two-digit names: step 7 writes 07.png, and the launch writes 00.png.
            val file = File(shots, "%02d.png".format(index))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  screen: ${file.path}")
        }
    }

    private fun describe(view: View, indent: String) {
        // A hidden view is skipped together with everything under it.
        if (!view.isShown) return
        // An id with no resource entry throws and is treated as unnamed.
        val name = if (view.id != View.NO_ID) try { app.resources.getResourceEntryName(view.id) } catch (e: Exception) { null } else null
        // The window's frame groups print no line of their own; their children keep the same
        // indent.
        if (name in FRAME && view is ViewGroup) return describe(view, indent)
        // The text is a TextView's non-blank text, or else a ProgressBar's progress as a percent.
        val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() } ?: (view as? ProgressBar)?.let { "${it.progress}%" }
        if (name != null || text != null) {
            // Shown only for a named ImageView whose drawable was built from a resource, as that
            // resource's entry name.
            val image = (view as? ImageView)?.drawable?.let { shadowOf(it).createdFromResId }?.takeIf { name != null && it > 0 }
                    ?.let { " [${app.resources.getResourceEntryName(it)}]" } ?: ""
            // A scroll offset is printed only for a named view that is not a TextView.
            val scrolled = view.scrollX.takeIf { name != null && it != 0 && view !is TextView }
                    ?.let { " scrolled $it px" } ?: ""
            println("$indent${name ?: "-"}${if (text != null) ": \"$text\"" else ""} (${view.javaClass.simpleName})$image$scrolled")
        }
        if (view is WebView) {
            val web = shadowOf(view)
            println("$indent  page: ${web.lastLoadedUrl} headers: ${web.lastAdditionalHttpHeaders}")
        }
        // Children keep the same indent, so the printout is a flat list in tree order.
        if (view is ViewGroup) describe(view, indent)
    }

    private fun texts(view: View?): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).joinToString(" ") { texts(view.getChildAt(it)) }.trim()
        else -> ""
    }

    private fun describe(group: ViewGroup, indent: String) {
        for (i in 0 until group.childCount) describe(group.getChildAt(i), indent)
    }

    private companion object {
        /** The window's own frame around the app's views. */
        val FRAME = setOf("action_bar_root", "content")
        /**
         * The action of the system permission prompt, which is never shown; answerPermissions
         * answers it.
         */
        const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
    }
}
