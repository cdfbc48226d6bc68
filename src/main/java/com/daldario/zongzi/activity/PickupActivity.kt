/*
 * Shows the device's videos in a three-column grid once storage read permission is granted, and
 * opens TrimActivity with the tapped video's path. loadMedia streams VideoItem values off the main
 * thread into the shared mediaList and notifies PickupAdapter one item at a time. The bucket
 * picker calls loadMedia again with the chosen bucket id. Each MediaViewHolder loads its thumbnail
 * asynchronously and cancels the previous load when it is rebound. A back press first collapses an
 * expanded bucket picker before it closes the screen.
 */
package com.daldario.zongzi.activity

import android.Manifest
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import carbon.widget.ImageView
import com.daldario.zongzi.R
import com.daldario.zongzi.permission.Permissions
import com.daldario.zongzi.ui.bucket.BucketPicker
import com.daldario.zongzi.util.formatDuration
import com.daldario.zongzi.media2.VideoItem
import com.daldario.zongzi.media2.VideoRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

@Permissions(value = [Manifest.permission.READ_EXTERNAL_STORAGE],
        rationales = [R.string.permission_tips_pickup],
        requestOnNeeded = true)
class PickupActivity : BaseActivity() {

    /**
     * Holds one grid cell and forwards taps on its thumbnail to the supplied callback.
     */
    inner class MediaViewHolder(itemView: ViewGroup, private val onClickMedia: (media: VideoItem) -> Unit)
        : RecyclerView.ViewHolder(itemView) {
        private var thumbnailDisposable: Disposable? = null
        private val thumbnail: android.widget.ImageView = itemView.findViewById(R.id.thumbnail)
        private val durationText: TextView = itemView.findViewById(R.id.duration)

        fun bind(media: VideoItem) {
            // A recycled holder may still have a thumbnail load pending for its previous item;
            // disposing it stops that bitmap from landing on this cell after rebinding.
            thumbnailDisposable?.dispose()
            thumbnailDisposable = media.loadThumbnail()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        thumbnail.setImageBitmap(it)
                    }
            durationText.text = media.duration.formatDuration()
            // The listener captures this bind's media, so rebinding replaces it with the new item.
            thumbnail.setOnClickListener { onClickMedia(media) }
        }
    }

    /**
     * Spacing between cells in pixels; each cell takes half on its left and half on its right, so
     * two neighbours together give one full width.
     */
    private val itemDividerWidth: Int by lazy {
        resources.getDimensionPixelSize(R.dimen.button_margin_left_right)
    }

    private val inflater: LayoutInflater by lazy {
        LayoutInflater.from(this)
    }

    private val bucketPicker: BucketPicker by lazy {
        BucketPicker(this)
    }

    /**
     * Opens TrimActivity with the video's path under the "source_path" extra.
     */
    private val onClickMedia = { media: VideoItem ->
        val intent = Intent(this, TrimActivity::class.java)
        intent.putExtra("source_path", media.path)
        startActivity(intent)
    }

    /**
     * Filled by loadMedia and read by PickupAdapter; the stream is observed on the main thread, so
     * both touch it only there.
     */
    private val mediaList = ArrayList<VideoItem>()

    inner class PickupAdapter : RecyclerView.Adapter<MediaViewHolder>() {
        override fun getItemCount(): Int {
            return mediaList.size
        }

        override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
            holder.bind(mediaList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
            return MediaViewHolder(inflater.inflate(R.layout.pickup_item, parent, false) as ViewGroup, onClickMedia)
        }

    }

    /**
     * Subscription of the current media stream, kept so that a new loadMedia call can cancel the
     * old one.
     */
    private var loadDisposable: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so that this enter animation applies when the activity
        // opens.
        overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_stay)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pickup)
        // Comes from BaseActivity; the views are wired only in onPermissionGranted, not here.
        requestPermissions()
    }

    override fun finish() {
        super.finish()
        // Set after super.finish so that this exit animation replaces the default close
        // transition.
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_bottom_out)
    }

    override fun onPermissionGranted(requestCode: Int) {
        findViewById<ImageView>(R.id.close)
                .setOnClickListener { onBackPressed() }
        val list = findViewById<RecyclerView>(R.id.videoList)
        list.layoutManager = GridLayoutManager(this, 3)
        list.adapter = PickupAdapter()
        list.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.left = itemDividerWidth / 2
                outRect.right = itemDividerWidth / 2
                outRect.bottom = itemDividerWidth
                // Example with 7 items: (7 - 1) / 3 * 3 = 6, so only position 6 loses its bottom
                // offset; with 6 items the bound is 3, which covers positions 3 to 5.
                val position = parent.getChildAdapterPosition(view)
                // The last row of the 3-column grid has no bottom spacing
                if (position >= ((parent.adapter?.itemCount ?: 0) - 1) / 3 * 3) {
                    outRect.bottom = 0
                }
            }
        })

        // Each bucket choice reloads the grid; a null selection passes a null id, the same as the
        // first call below.
        bucketPicker.setup {
            loadMedia(it?.bucketId)
        }
        loadMedia()
    }

    /**
     * Cancels any running stream, empties the list and refreshes the grid before new items arrive,
     * so items from two loads never mix.
     */
    private fun loadMedia(bucketId: String? = null) {
        loadDisposable?.dispose()
        mediaList.clear()
        findViewById<RecyclerView>(R.id.videoList).adapter?.notifyDataSetChanged()
        loadDisposable = VideoRepository.streamMedia(this, bucketId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindLifecycle())
                .subscribe {
                    mediaList.add(it)
                    val list = findViewById<RecyclerView>(R.id.videoList)
                    // Each item is appended and announced as a single insertion at the end, so the
                    // grid fills in as the stream emits.
                    list.adapter?.notifyItemInserted(mediaList.size - 1)
                }
    }

    override val isFullscreen: Boolean
        get() = true

    override fun onBackPressed() {
        // When the picker was expanded, the back press only collapses it.
        if (bucketPicker.collapseIfExpanded()) {
            return
        }
        super.onBackPressed()
    }
}
