/*
 * Shows the stored projects in a three-column grid, opens one in the editor on tap, and offers a
 * tidy-up mode for selecting and deleting projects. onResume calls refreshProjects, which reads
 * projects from Realm newest-updated first, copies them out and fills the projects list that the
 * adapter reads by position. In tidy-up mode, selectionMap, keyed by project id, holds the
 * selection state. The cell bindings, the grid decoration, the title count and the sliding delete
 * button all read it. enterEditMode, exitEditMode and selectProject are the only places that
 * change this state, and each updates the screen's buttons and title to match.
 */
package com.daldario.zongzi.activity

import android.Manifest
import android.animation.FloatEvaluator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import carbon.widget.ConstraintLayout
import carbon.widget.ImageView

import com.daldario.zongzi.R
import com.daldario.zongzi.dialog.CommonAlertDialog
import com.daldario.zongzi.dialog.CommonBottomDialog
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.timeline.Project
import com.daldario.zongzi.timeline.Timeline
import com.daldario.zongzi.media.AspectRatio
import com.daldario.zongzi.permission.Permissions
import com.daldario.zongzi.realm.RealmHolder
import com.daldario.zongzi.util.PackageInfoHolder
import com.daldario.zongzi.util.formatDuration
import com.daldario.zongzi.util.formatRelativeTime
import com.daldario.zongzi.util.setOnSingleClickListener
import com.daldario.zongzi.util.visible
import com.daldario.zongzi.media2.ThumbnailLoader

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import io.realm.Sort

/**
 * Reading external storage is declared here for the base activity's permission handling; onCreate
 * requests it when missing and onResume loads nothing until isPermissionGranted returns true.
 */
@Permissions(value = [Manifest.permission.READ_EXTERNAL_STORAGE], requestOnNeeded = true, rationales = [R.string.permission_tips_show])
class ProjectsActivity : BaseActivity() {
    /**
     * One grid cell. Being an inner class lets it read editing and selectionMap and call the
     * activity's selection and duplication helpers.
     */
    inner class ProjectHolder(itemView: ViewGroup) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail: android.widget.ImageView = itemView.findViewById(R.id.thumbnail)
        private val draft: TextView = itemView.findViewById(R.id.draft)
        private val duration: TextView = itemView.findViewById(R.id.duration)
        private val time: TextView = itemView.findViewById(R.id.time)
        private val middleView: View = itemView.findViewById(R.id.middleView)
        private val ratioView = itemView.findViewById<android.widget.ImageView>(R.id.ratioView)
        private val selectCover = itemView.findViewById<android.widget.ImageView>(R.id.selectCover)

        /**
         * The thumbnail load still pending for this cell; bind disposes it first so a recycled
         * cell never receives a late bitmap meant for its previous project.
         */
        private var disposable: Disposable? = null

        fun bind(project: Project) {
            disposable?.dispose()

            // The first asset's frame at its trim-in point becomes the cover; a null asset passes
            // a null path and time 0.
            val asset = project.assets[0]

            // Decoding runs on the io scheduler and the bitmap is applied on the main thread.
            disposable = ThumbnailLoader.loadFrameThumbnail(asset?.path, asset?.trimInValue ?: 0L)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { bitmap ->
                        thumbnail.setImageBitmap(bitmap)
                    }

            middleView.visible = true
            ratioView.visible = true

            // Because this when is used as an expression it must cover every AspectRatio value, so
            // a new ratio needs its own icon branch here.
            val ratioRes = when (project.labelType) {
                AspectRatio._16_9 -> R.drawable.ic_ratio_horizontal
                AspectRatio._1_1 -> R.drawable.ic_ratio_square
                AspectRatio._9_16 -> R.drawable.ic_ratio_vertical
            }

            ratioView.setImageResource(ratioRes)

            // The draft label appears only when the project was modified after it was created;
            // equal timestamps hide it.
            draft.visible = project.createdAt < project.lastModified

            duration.text = project.totalDuration.formatDuration()
            time.text = project.lastModified.formatRelativeTime(resources)

            // Read on every bind, so a notifyItemChanged call is enough to redraw a cell's
            // selection cover.
            selectCover.visible = isSelected(project)

            // In edit mode a tap toggles selection and updates the cover in place without
            // rebinding; otherwise it opens the editor.
            itemView.setOnClickListener {
                if (editing) {
                    selectProject(project, !isSelected(project))
                    selectCover.visible = isSelected(project)
                } else {
                    itemClickHandler(project)
                }
            }

            itemView.setOnLongClickListener {
                // Long-press duplication is active only when debug is set; the press is
                // consumed either way.
                if (PackageInfoHolder.debug) {
                    createDuplicates(project)
                }
                true
            }
        }
    }

    /**
     * Reads the activity's projects list directly, so every change to that list must be followed
     * by a matching notify call.
     */
    inner class ProjectsAdapter : RecyclerView.Adapter<ProjectHolder>() {
        init {
            // Stable ids come from getItemId, letting RecyclerView match cells across
            // notifyDataSetChanged.
            setHasStableIds(true)
        }

        override fun getItemId(position: Int): Long {
            // The id comes from the project id's hash, so it follows the project rather than its
            // position.
            return projects[position].id.hashCode().toLong()
        }

        override fun getItemCount(): Int {
            return projects.size
        }

        override fun onBindViewHolder(holder: ProjectHolder, position: Int) {
            val project = projects[position]
            holder.bind(project)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectHolder {
            return ProjectHolder(inflater.inflate(R.layout.project_item, parent, false) as ViewGroup)
        }
    }

    /**
     * The item decoration gives half of this width to each side of a cell and the full width below
     * it.
     */
    private val itemDividerWidth by lazy { resources.getDimensionPixelSize(R.dimen.button_margin_left_right) }

    private val deleteHeight by lazy { resources.getDimensionPixelSize(R.dimen.delete_height) }
    private val deleteMarginBottom by lazy { resources.getDimensionPixelSize(R.dimen.button_margin_bottom) }

    private val tidyUpString by lazy { resources.getString(R.string.tidy_up) }
    private val selectAll by lazy { resources.getString(R.string.select_all) }
    private val selectNone by lazy { resources.getString(R.string.select_none) }
    private val selectedCountFormat by lazy { resources.getString(R.string.selected_count_projects) }

    private val titleSize by lazy { resources.getDimension(R.dimen.title_normal_text_size) }
    private val titleSizeSmall by lazy { resources.getDimension(R.dimen.title_small_text_size) }

    private val titleString by lazy { resources.getString(R.string.my_projects) }

    private val deleteTips by lazy { resources.getString(R.string.tips_delete_project) }
    private val deleteText by lazy { resources.getString(R.string.delete) }

    /**
     * True while tidy-up mode is active; the click handler, the grid decoration and onBackPressed
     * all branch on it.
     */
    private var editing = false

    /**
     * Positions in this list are adapter positions; it holds detached copies, not live Realm
     * objects.
     */
    private val projects = mutableListOf<Project>()

    /**
     * The trailing lambda builds an alert with the draft-load-failure message; EditActivity.start
     * decides when to run it.
     */
    private val itemClickHandler = { project: Project ->
        EditActivity.start(this, project) {
            CommonAlertDialog.create(supportFragmentManager) {
                message = this@ProjectsActivity.resources.getString(R.string.draft_load_failure)
                confirmText = this@ProjectsActivity.resources.getString(R.string.i_know)
            }.show()
        }
    }

    private val inflater by lazy { LayoutInflater.from(this) }

    /**
     * Deselected projects stay in the map as false, so selected counts use the true values, never
     * the map size.
     */
    private val selectionMap = mutableMapOf<String, Boolean>()

    private val realm by lazy { RealmHolder.realm }

    /**
     * The delete button's current vertical offset: 0 when shown, deleteHeight + deleteMarginBottom
     * when hidden. Animations start from here so an interrupted one continues from where it
     * stopped.
     */
    private var deleteTranslation = 0f
    /**
     * A single animator is shared by show and hide; each cancels it and retargets it before
     * starting.
     */
    private val animator by lazy {
        ValueAnimator.ofObject(FloatEvaluator()).apply {
            duration = 200L
            interpolator = DecelerateInterpolator()
            addUpdateListener { animator ->
                val view = findViewById<TextView>(R.id.deleteButton)
                view.translationY = (animator.animatedValue as Float).also {
                    deleteTranslation = it
                }
            }
        }
    }

    /**
     * Called once from onCreate, before any projects are loaded.
     */
    private fun bindListeners() {
        findViewById<ImageView>(R.id.back).setOnClickListener { onBackPressed() }

        // PickupActivity is opened and then onBackPressed runs; if tidy-up mode is active, that
        // only leaves the mode and this screen stays open.
        findViewById<TextView>(R.id.newArtwork).setOnClickListener {
            startActivity(Intent(this, PickupActivity::class.java))
            onBackPressed()
        }

        findViewById<TextView>(R.id.cancelTidyUp).setOnClickListener {
            exitEditMode()
        }

        // The button starts shifted down by its own height plus its margin and is made visible, so
        // showing it later is purely a translation animation.
        findViewById<TextView>(R.id.deleteButton).apply {
            translationY = (deleteHeight + deleteMarginBottom).toFloat().also {
                deleteTranslation = it
            }
        }.visible = true

        findViewById<TextView>(R.id.deleteButton).setOnSingleClickListener {
            CommonBottomDialog.create(supportFragmentManager) {
                setTips(deleteTips)
                setTipsColor(R.color.red_delete)
                setConfirmBackground(R.drawable.shape_round_rect_common_radius_delete)
                setConfirmText(deleteText)
                setConfirmAction {
                    // Only ids whose flag is true are deleted.
                    val selected = selectionMap.filterValues { it }.keys.toTypedArray()

                    // Filtering first gives a snapshot, so removing from projects inside forEach
                    // is fine. The index is looked up again each time because earlier removals
                    // shift later positions: with selections at 1 and 3, removing 1 moves the
                    // other to 2, and that is the index notified.
                    projects.filter { it.id in selected }.forEach { project ->
                        val index = projects.indexOf(project)
                        projects.removeAt(index)
                        this@ProjectsActivity.findViewById<RecyclerView>(R.id.projectList).adapter?.notifyItemRemoved(index)
                    }

                    // The same ids are queried in Realm, and clearChildrenIn runs for each match
                    // inside one write transaction.
                    val result = realm.where(Project::class.java).`in`("id", selected).findAll()

                    realm.executeTransaction {
                        result.forEach { project ->
                            project.clearChildrenIn(realm)
                        }
                    }

                    // With nothing left, the screen returns to normal mode and shows the
                    // placeholder; otherwise enterEditMode resets the selection to zero and hides
                    // the delete button.
                    if (projects.size == 0) {
                        exitEditMode()
                    } else {
                        enterEditMode()
                    }
                }
            }.show()
        }

        findViewById<TextView>(R.id.tidyUp).setOnClickListener {
            if (!editing) {
                enterEditMode()
            }
        }

        findViewById<RecyclerView>(R.id.projectList).apply {
            layoutManager = GridLayoutManager(this@ProjectsActivity, 3)
            adapter = ProjectsAdapter()

            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // Adjacent cells each contribute half, so neighbours end up a full divider
                    // width apart.
                    outRect.left = itemDividerWidth / 2
                    outRect.right = itemDividerWidth / 2
                    outRect.bottom = itemDividerWidth

                    // ((count - 1) / 3) * 3 is the first position of the last row: with 7 items it
                    // is 6, so positions 0 to 5 keep the default offsets; with 6 items it is 3.
                    if (parent.getChildAdapterPosition(view) < ((parent.adapter?.itemCount ?: 0) - 1) / 3 * 3) {
                        return
                    }

                    // The last row leaves room for the delete button while it is shown
                    val showDelete = (editing &&
                            selectionMap.isNotEmpty() &&
                            selectionMap.values.any { it })

                    if (showDelete) {
                        outRect.bottom = deleteHeight + deleteMarginBottom + itemDividerWidth
                    } else {
                        // Otherwise the last row gets no bottom gap.
                        outRect.bottom = 0
                    }
                }
            })
        }
    }

    /**
     * Replaces the list wholesale and redraws every cell; the placeholder and the tidy-up button
     * are mutually exclusive.
     */
    private fun refreshProjects() {
        val projects = loadProjects()

        findViewById<ConstraintLayout>(R.id.placeHolder).visible = projects.isEmpty()
        findViewById<TextView>(R.id.tidyUp).visible = projects.isNotEmpty()

        this.projects.clear()
        this.projects.addAll(projects)
        findViewById<RecyclerView>(R.id.projectList).adapter?.notifyDataSetChanged()
    }

    /**
     * copyFromRealm returns unmanaged copies, so the list can be changed without a Realm
     * transaction.
     */
    private fun loadProjects(): List<Project> {
        return realm.where(Project::class.java)
                .sort("updatedAt", Sort.DESCENDING)
                .findAll()
                .mapNotNull { realm.copyFromRealm(it) }
    }

    /**
     * Animates from the current offset down to height plus margin, for example to 64 px when the
     * button is 48 px tall with a 16 px margin.
     */
    private fun animateDeleteHide() {
        animator.cancel()
        animator.setFloatValues(deleteTranslation, deleteHeight + deleteMarginBottom.toFloat())
        animator.start()
    }

    /**
     * Animates from the current offset back up to 0.
     */
    private fun animateDeleteShow() {
        animator.cancel()
        animator.setFloatValues(deleteTranslation, 0f)
        animator.start()
    }

    // Debug helper: stores six copies of the project, each with a different past timestamp
    private fun createDuplicates(project: Project) {
        val asset = project.assets[0]!!
        // Six timestamps, one for each repeat index 0 to 5.
        val timestamp = timestamps()
        repeat(6) { i ->
            RealmHolder.executeTransaction {
                Project().apply {
                    // Inside apply, id refers to the new Project's own id, which is also what the
                    // Asset is created with.
                    assignTimeline(Timeline(id, 1))
                    assets.add(Asset(id).apply {
                        assignPath(asset.path)
                        assignTrimIn(asset.trimInValue)
                        assignWidth(asset.width)
                        assignTrimOut(asset.trimOutValue)
                        assignSpeed(asset.speed)
                    })

                    labelType = project.labelType

                    assignCreatedAt(timestamp[i])
                }.let { copyFromRealm(copyToRealm(it)) }
            }?.let {
                projects.add(it)
                findViewById<RecyclerView>(R.id.projectList).adapter?.notifyItemInserted(projects.size - 1)
            }
        }
    }

    /**
     * Restores the normal screen and clears the selection, redrawing only the cells that were
     * selected so their covers disappear.
     */
    private fun exitEditMode() {
        editing = false

        animateDeleteHide()

        findViewById<ImageView>(R.id.back).visible = true
        findViewById<TextView>(R.id.cancelTidyUp).visible = false

        val showPlaceHolder = projects.size == 0
        findViewById<ConstraintLayout>(R.id.placeHolder).visible = showPlaceHolder
        findViewById<TextView>(R.id.tidyUp).visible = !showPlaceHolder
        findViewById<TextView>(R.id.tidyUp).text = tidyUpString

        findViewById<TextView>(R.id.titleView).setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
        findViewById<TextView>(R.id.titleView).text = titleString

        // The selected ids are captured before the clear, because afterwards there would be no
        // record of which cells to redraw.
        val selected = selectionMap.filterValues { it }.keys.toTypedArray()
        selectionMap.clear()

        projects.filter { it.id in selected }.forEach { project ->
            val index = projects.indexOf(project)
            findViewById<RecyclerView>(R.id.projectList).adapter?.notifyItemChanged(index)
        }

        // bindTidyUpAction had replaced this listener with select-all behaviour, so the plain
        // enter-edit action is put back.
        findViewById<TextView>(R.id.tidyUp).setOnClickListener {
            if (!editing) {
                enterEditMode()
            }
        }
    }

    /**
     * Also called after a deletion to reset the mode; the delete button is hidden because the
     * selection starts empty.
     */
    private fun enterEditMode() {
        editing = true

        animateDeleteHide()

        findViewById<ImageView>(R.id.back).visible = false
        findViewById<TextView>(R.id.cancelTidyUp).visible = true

        findViewById<ConstraintLayout>(R.id.placeHolder).visible = false
        findViewById<TextView>(R.id.tidyUp).visible = true
        findViewById<TextView>(R.id.tidyUp).text = selectAll

        findViewById<TextView>(R.id.titleView).setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSizeSmall)
        findViewById<TextView>(R.id.titleView).text = String.format(selectedCountFormat, 0)

        selectionMap.clear()

        bindTidyUpAction(false)
    }

    /**
     * checkAll true means everything is already selected, so a click deselects every project;
     * false selects every project. For example, with 3 projects all selected, a click sets each to
     * false.
     */
    private fun bindTidyUpAction(checkAll: Boolean) {
        findViewById<TextView>(R.id.tidyUp).setOnClickListener {
            projects.forEachIndexed { index, project ->
                selectProject(project, !checkAll)
                findViewById<RecyclerView>(R.id.projectList).adapter?.notifyItemChanged(index)
            }
        }
    }

    /**
     * The single place that keeps the map, the title count, the delete button and the tidy-up
     * label and action consistent.
     */
    private fun selectProject(project: Project, selected: Boolean) {
        selectionMap[project.id] = selected

        val selectedCount = selectionMap.values.count { it }
        findViewById<TextView>(R.id.titleView).text = String.format(selectedCountFormat, selectedCount)

        if (selectedCount > 0) {
            animateDeleteShow()
        } else {
            animateDeleteHide()
        }

        // All projects count as selected when the number of true flags equals the list size.
        val checkAll = selectedCount == projects.size

        findViewById<TextView>(R.id.tidyUp).text = if (checkAll) {
            selectNone
        } else {
            selectAll
        }

        bindTidyUpAction(checkAll)
    }

    private fun isSelected(project: Project): Boolean {
        return selectionMap[project.id] ?: false
    }

    /**
     * Offsets of 2 seconds, 2 minutes, 10 hours, one day plus a second, two days plus a second,
     * and three days before now.
     */
    private fun timestamps(): Array<Long> {
        val current = System.currentTimeMillis()
        val oneSecond = 1000L
        val oneMinute = 60 * oneSecond
        val oneHour = 60 * oneMinute
        val oneDay = 24 * oneHour
        return arrayOf(
                current - 2 * oneSecond,
                current - 2 * oneMinute,
                current - 10 * oneHour,
                current - oneDay - oneSecond,
                current - 2 * oneDay - oneSecond,
                current - 3 * oneDay)
    }

    /**
     * Plays the slide-out-to-bottom transition on every finish.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_bottom_out)
    }

    /**
     * In tidy-up mode, back only leaves the mode and the activity stays open.
     */
    override fun onBackPressed() {
        if (editing) {
            exitEditMode()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The enter transition is set before super.onCreate and the layout setup.
        overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_stay)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_projects)

        bindListeners()

        if (!isPermissionGranted()) {
            requestPermissions()
        }
    }

    /**
     * Reloads on every resume, so changes made in the editor appear when the user returns.
     */
    override fun onResume() {
        super.onResume()

        if (isPermissionGranted()) {
            refreshProjects()
        }
    }

    /**
     * Any item change reloads the whole list; the position is not used.
     */
    override fun onItemChanged(position: Int) {
        refreshProjects()
    }

    override fun useStatusBarPadding(): Boolean {
        return true
    }
}
