/*
 * Runs the home screen: buttons open the tutorial web page, settings, a new-artwork picker and the
 * full project list, and a strip shows the three most recently updated projects. On creation it
 * starts account setup and config fetching in the background and asks for storage permissions if
 * they are missing. Projects are read from Realm on every resume once permission is granted, or
 * when the grant arrives; each refresh updates the count and strip. The first refresh per activity
 * instance may also offer to resume a dirty project.
 */
package com.daldario.zongzi.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.daldario.zongzi.R
import com.daldario.zongzi.account.AccountManager
import com.daldario.zongzi.dialog.CommonAlertDialog
import com.daldario.zongzi.intent.WebIntents
import com.daldario.zongzi.permission.Permissions
import com.daldario.zongzi.rx.background
import com.daldario.zongzi.timeline.Project
import com.daldario.zongzi.device.SessionManager
import com.daldario.zongzi.manager.ConfigStore
import com.daldario.zongzi.media2.ThumbnailLoader
import com.daldario.zongzi.util.dp
import com.daldario.zongzi.util.dpf
import com.daldario.zongzi.util.formatDuration
import com.daldario.zongzi.util.formatRelativeTime
import com.daldario.zongzi.util.report
import com.daldario.zongzi.util.setOnSingleClickListener
import com.daldario.zongzi.util.visible
import com.daldario.zongzi.realm.RealmHolder
import io.realm.Sort
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_launcher.*

@Permissions(
    value = [
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ],
    requestOnNeeded = true,
    rationales = [
        R.string.permission_tips_show,
        R.string.permission_tips_composite
    ]
)
class HomeActivity : BaseActivity() {

    // Shared Realm from RealmHolder, used here from lifecycle callbacks for both queries and write
    // transactions.
    private val realm by lazy { RealmHolder.realm }

    private val inflater by lazy { LayoutInflater.from(this) }

    private val resource by lazy { resources }

    // Makes sure the continue-editing offer is considered at most once per activity instance, even
    // though refreshProjects runs on every resume.
    private var checkDialogShown: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)

        tutorial.setOnSingleClickListener {
            val intent = WebIntents.webIntent(
                "https://web.example/promotion/new-hand/",
                "fullscreen"
            )
            startActivity(intent)
        }
        settings.setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }
        newArtwork.setOnClickListener {
            startActivity(Intent(this, PickupActivity::class.java))
        }
        projects.setOnClickListener {
            startActivity(Intent(this, ProjectsActivity::class.java))
        }
        // concatArray subscribes to the config fetch only after account initialization completes.
        // An error in either is passed to report, and an error in the first also stops the second
        // from starting. Emitted values are ignored.
        Observable.concatArray(
            AccountManager.initialize().toObservable(),
            ConfigStore.fetchConfigs().toObservable()
        ).background()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { it.report() })

        // Without the grant, onResume skips loading, so the first load happens in
        // onPermissionGranted instead.
        if (!isPermissionGranted()) {
            requestPermissions()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reading projects only with permission granted keeps the strip empty until the grant
        // arrives.
        if (isPermissionGranted()) {
            refreshProjects()
        }
    }

    override fun onStart() {
        super.onStart()
        SessionManager.refreshSessionId()
    }

    private fun refreshProjects() {
        val data = loadProjects()
        updateProjectCount(data)
        showContinueDialog(data)
    }

    // The request code is ignored, so any granted request triggers a reload.
    override fun onPermissionGranted(requestCode: Int) {
        refreshProjects()
    }

    @SuppressLint("SetTextI18n")
    private fun updateProjectCount(data: List<Project>) {
        // The count covers every project, while the strip shows at most three. For example, five
        // projects give "( 5 )" and three items.
        projectCount.text = "( ${data.size} )"
        // Keeps indices 0 to 2, the three newest by updatedAt. With no projects the container is
        // hidden.
        val subList = data.filterIndexed { index, _ -> index < 3 }
        if (subList.isEmpty()) {
            container.visible = false
            return
        }
        container.visible = true
        // Needed because this runs on every resume. Without it, items from earlier refreshes would
        // pile up.
        container.removeAllViews()
        subList.forEach { project ->
            val projectView = createProjectItem(project)
            container.addView(projectView)
        }
    }

    private fun loadProjects(): List<Project> {
        // Newest updatedAt first, so the home strip shows the most recently modified projects.
        // copyFromRealm detaches each result, so it can be read and changed outside a transaction.
        return realm.where(Project::class.java)
            .sort("updatedAt", Sort.DESCENDING)
            .findAll()
            .mapNotNull { realm.copyFromRealm(it) }
    }

    // Offers to resume the first dirty project once; declining clears the dirty flag of all of them.
    private fun showContinueDialog(data: List<Project>) {
        if (checkDialogShown) return
        checkDialogShown = true
        val dirtyProjects = data.filter {
            it.dirty
        }
        // Runs when the user answers "No". It clears the dirty flag on every dirty project, not
        // just the one offered, and writes the detached copies back in one transaction.
        val onDismiss: () -> Unit = {
            realm.executeTransaction {
                dirtyProjects.forEach { project ->
                    project.markDirty(false)
                    it.copyToRealmOrUpdate(project)
                }
            }
        }
        // Only the first dirty project, the most recently updated one, is offered. With none
        // dirty, no dialog appears but the flag stays set.
        dirtyProjects.firstOrNull()?.let { project ->
            val dialog = CommonAlertDialog.create(supportFragmentManager, ContinueEditDialog(project, this, onDismiss))
            dialog.show()
        }
    }

    private fun createProjectItem(project: Project): View {
        // Inflating against container without attaching gives LinearLayout.LayoutParams, which the
        // cast on the next line relies on.
        val projectView = inflater.inflate(R.layout.project_item, container, false)
        val layoutParams = projectView.layoutParams as LinearLayout.LayoutParams
        layoutParams.width = dp(64)
        layoutParams.height = dp(64)
        layoutParams.setMargins(0, 0, dp(16), 0)
        projectView.layoutParams = layoutParams
        val thumbnail = projectView.findViewById<ImageView>(R.id.thumbnail)
        val draft = projectView.findViewById<TextView>(R.id.draft)
        val duration = projectView.findViewById<TextView>(R.id.duration)
        val time = projectView.findViewById<TextView>(R.id.time)
        val firstAsset = project.assets[0]

        // The frame at the first asset's trim-in point (0 when the asset is null) is decoded on
        // the io scheduler and applied on the main thread. bindLifecycle ties the subscription to
        // this activity.
        ThumbnailLoader.loadFrameThumbnail(firstAsset?.path, firstAsset?.trimInValue ?: 0L)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindLifecycle())
            .subscribe { bitmap ->
                val drawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
                drawable.cornerRadius = dpf(10)
                thumbnail.setImageDrawable(drawable)
            }
        // The draft label shows only when lastModified is earlier than createdAt.
        draft.visible = project.lastModified < project.createdAt
        duration.text = project.totalDuration.formatDuration()
        time.text = project.createdAt.formatRelativeTime(resources)
        // Tapping an item opens it in the editor. If loading fails, the failure dialog is shown
        // instead.
        projectView.setOnSingleClickListener {
            EditActivity.start(this, project) {
                showLoadFailureDialog()
            }
        }
        return projectView
    }

    private fun showLoadFailureDialog() {
        val dialog = CommonAlertDialog.create(supportFragmentManager) {
            setBackgroundColorRes(R.color.color_fbfbfb)
            message = resource.getString(R.string.draft_load_failure)
            confirmText = resource.getString(R.string.i_know)
        }
        dialog.show()
    }

    override fun statusBarColorRes(): Int = R.color.white

    override fun isLightStatusBar(): Boolean = true

    // Configuration block that CommonAlertDialog.create applies to the dialog, sending "No" to the
    // dirty-flag clearing callback from showContinueDialog.
    private class ContinueEditDialog(
        private val project: Project,
        private val activity: HomeActivity,
        private val onCancel: () -> Unit
    ) : (CommonAlertDialog) -> Unit {
        override fun invoke(dialog: CommonAlertDialog) {
            dialog.setBackgroundColorRes(R.color.color_fbfbfb)
            dialog.message = activity.resource.getString(R.string.continue_edit)
            dialog.confirmText = activity.resource.getString(R.string.yes)
            dialog.cancelText = activity.resource.getString(R.string.no)
            // Without a cancel option, the user must answer "Yes" or "No", so the dirty flags are
            // cleared only by an explicit "No".
            dialog.setCancelable(false)
            dialog.onCancel = {
                onCancel()
            }
            // "Yes" opens the project in the editor. A load failure shows the failure dialog on
            // the home screen.
            dialog.onConfirm = {
                EditActivity.start(activity, project) {
                    activity.showLoadFailureDialog()
                }
            }
        }
    }
}
