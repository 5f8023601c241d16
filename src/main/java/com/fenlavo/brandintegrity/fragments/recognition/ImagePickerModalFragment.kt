/*
 * A modal image picker that shows a grid of selectable images and hands the chosen URL to a
 * delegate. In ImagePicker mode the grid holds photos from a device album, with a camera cell at
 * index 0. An album dropdown in the toolbar switches between albums. In ShoutOutPicker mode the
 * grid holds the selectable images from the app's form settings, and the title is fixed. The call
 * chain is onViewCreated (grid adapter), then onResume, setupActionBar, setupDropdown and
 * fetchGalleryInfo, which fills dropdownItems and galleryItems; a grid tap records
 * selectedImageUrl, and Done or a camera result reports it and dismisses.
 */
package com.fenlavo.brandintegrity.fragments.recognition

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import butterknife.ButterKnife

import com.brandintegrity.R
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.adapters.GridViewAdapter
import com.fenlavo.brandintegrity.adapters.ToolbarDropdownAdapter
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.gallerymanager.DeviceImageManager
import com.fenlavo.brandintegrity.comms.gallerymanager.OnPhoneImagesObtained
import com.fenlavo.brandintegrity.comms.gallerymanager.PhoneAlbum
import com.fenlavo.brandintegrity.comms.gallerymanager.PhonePhoto
import com.fenlavo.brandintegrity.comms.utils.PermissionsUtil
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.BIBaseModalFragment
import com.fenlavo.brandintegrity.models.ImageItem
import com.fenlavo.brandintegrity.models.ToolbarDropdownItem
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTitleOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.models.FileType
import com.fenlavo.emoba.utils.EMAppDetailUtils
import com.fenlavo.emoba.widgets.EMAnimation
import com.fenlavo.emoba.widgets.controls.EMTextView

import java.io.File
import java.util.Arrays
import java.util.Vector

import kotlinx.android.synthetic.main.fragment_modal_image_picker.*

import timber.log.Timber

class ImagePickerModalFragment : BIBaseModalFragment() {
    /**
     * One entry per device album, filled in fetchGalleryInfo; each entry's object holds the
     * PhoneAlbum that a dropdown click loads.
     */
    val dropdownItems = ArrayList<ToolbarDropdownItem>()
    /**
     * Backing list shared with galleryAdapter; in ImagePicker mode index 0 is a camera placeholder
     * with an empty URL.
     */
    private val galleryItems = ArrayList<ImageItem>()
    private var galleryAdapter: GridViewAdapter? = null
    var dropdownAdapter: ToolbarDropdownAdapter? = null
    /**
     * Mirrors dropdownContainer visibility; toggleDropdown and the dropdown click handler keep the
     * two in step.
     */
    private var dropdownShowing = false
    /**
     * Read in onResume: when true, resuming fires the done callback and dismisses.
     */
    private var hasResult = false

    private var doneCallback: Callback? = null
    private var cancelCallback: Callback? = null

    /**
     * A fixed name, so every capture targets the same path, which onActivityResult rebuilds rather
     * than reading it from the result intent.
     */
    private val cameraImageFileName = "BI_image.jpg"
    /**
     * Stays empty until a grid image is tapped; Done forwards it only when it is non-null and
     * non-empty.
     */
    private var selectedImageUrl: String? = ""

    /**
     * Chooses setBodyImageUrl or setIconImageUrl on the delegate, for camera and grid results
     * alike.
     */
    var isForBodyImage = false
    /**
     * Copied into the grid adapter in onViewCreated, so it must be set before the view is created.
     */
    var mode = DisplayMode.ImagePicker
    /**
     * Receives the chosen URL; onActivityResult ignores camera results while this is null.
     */
    var modalFragment: ImagePickerModalFragmentDelegate? = null


    /**
     * ImagePicker shows device albums with a camera cell and a dropdown; ShoutOutPicker shows
     * form-settings images under a fixed title.
     */
    enum class DisplayMode {
        ImagePicker,
        ShoutOutPicker
    }

    fun setDoneCallback(doneCallback: Callback) {
        this.doneCallback = doneCallback
    }
    
    fun setCancelCallback(cancelCallback: Callback) {
        this.cancelCallback = cancelCallback
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_modal_image_picker, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        dropdownContainer?.setOnClickListener {
            toggleDropdown(false)
        }

        // activity!! throws if the fragment is detached; it is attached during onViewCreated.
        galleryAdapter = GridViewAdapter(activity!!, galleryItems)
        galleryAdapter?.mode = mode
        gvGallery?.adapter = galleryAdapter
        gvGallery?.onItemClickListener =
            AdapterView.OnItemClickListener { parent, v, position, id ->
                Log.d(BIBaseFragment.TAG, "onItemClick: ")

                EMAnimation.getBounceAnimation(v).start()

                // Only ImagePicker grids carry the camera placeholder; e.g. with items [camera, a,
                // b], tapping 2 deselects all, selects b and stores b's URL, while tapping 0 opens
                // the camera.
                if (position == 0 && mode == DisplayMode.ImagePicker)
                    launchCamera()
                else {
                    // Clear all images
                    for (item in galleryItems) item.selected = false
                    // Select image
                    galleryItems.get(position).selected = true
                    // Set to selected image url var
                    selectedImageUrl = galleryItems.get(position).imageUrl
                    galleryAdapter?.notifyDataSetChanged()
                }
            }
    }


    /**
     * Builds but does not create the capture File: base image directory, separator, then the fixed
     * file name.
     */
    private fun getPhotoFileUri() : File {
        val mediaStorage = File(
            EMAppDetailUtils.getBaseFileDirectory(activity, FileType.Image) + File.separator + cameraImageFileName
        )

        return mediaStorage
    }

    private fun launchCamera() {

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val fileUri: File =
            File(getPhotoFileUri().path)
        // FileProvider turns the file into a content URI; the authority is packageName +
        // ".provider" and must match a provider declared in the manifest whose paths cover this
        // directory.
        val captureImageUri: Uri = FileProvider.getUriForFile(
            activity!!.getApplicationContext(),
            activity!!.getApplicationContext().getPackageName() + ".provider",
            fileUri
        )
        // The camera writes the full image to this URI, so the result intent carries nothing that
        // is read.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureImageUri)

        // Lets the receiving camera activity read the URI it was given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Start the Intent
        if (intent.resolveActivity(activity!!.getApplicationContext().getPackageManager()) != null) {
            // Started only when some activity handles the capture intent; otherwise tapping the
            // camera cell does nothing. The request code is matched in onActivityResult.
            startActivityForResult(intent, BIActivity.CAMERA_REQUEST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)

        // A cancelled capture or a missing delegate leaves the modal open and reports nothing.
        if (resultCode == Activity.RESULT_OK && modalFragment != null) {
            if (requestCode == BIActivity.CAMERA_REQUEST) {
                // Rebuilds the same path that getPhotoFileUri produced for EXTRA_OUTPUT.
                if (isForBodyImage)
                    modalFragment?.setBodyImageUrl(
                        EMAppDetailUtils.getBaseFileDirectory(
                            activity,
                            FileType.Image
                        ) + File.separator + cameraImageFileName
                    )
                else
                    modalFragment?.setIconImageUrl(
                        EMAppDetailUtils.getBaseFileDirectory(
                            activity,
                            FileType.Image
                        ) + File.separator + cameraImageFileName
                    )

                galleryAdapter?.notifyDataSetChanged()
                // The done callback gets null because the URL has already gone to the delegate.
                doneCallback?.callback(null)
                dismiss()
            }

        }
    }


    /**
     * Launches through the host activity, so any result arrives at the activity's onActivityResult
     * rather than this fragment's.
     */
    private fun openCamera() {
        // Request the camera permission if it is not granted yet, then open the camera.

        if (!PermissionsUtil.isPermissionGranted(
                activity,
                Manifest.permission.CAMERA
            )
        ) {
            PermissionsUtil.checkPermission(
                activity,
                Manifest.permission.CAMERA
            ) {
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                activity?.startActivityForResult(cameraIntent, BIActivity.CAMERA_REQUEST)
            }
        }
    }

    /**
     * ShoutOutPicker fills the grid at once from settings; ImagePicker needs read-storage
     * permission and runs fetchGalleryCallback directly when it is already granted or on pre-M
     * devices.
     */
    private fun fetchGalleryInfo() {

        val fetchGalleryCallback = Callback {
            DeviceImageManager.getPhoneAlbums(activity, object: OnPhoneImagesObtained {
                override fun onComplete(albums: Vector<PhoneAlbum>) {

                    dropdownItems.clear()
                    for (i in 0 until albums.size) {
                        val album = albums[i]

                        val albumPhotos = album.albumPhotos
                        // Add camera click button
                        val galleryTakePhoto = PhonePhoto()
                        galleryTakePhoto.id = 0
                        galleryTakePhoto.albumName = album.name
                        galleryTakePhoto.photoUri = ""
                        albumPhotos.add(0, galleryTakePhoto)
                        album.albumPhotos = albumPhotos

                        val item = ToolbarDropdownItem(
                            album.coverUri,
                            album.name,
                            album.albumPhotos.size.toString(),
                            album
                        )
                        // Case-insensitive match; every matching album is marked selected and
                        // loaded, so with several matches the last one loaded fills the grid.
                        if (album.name.toLowerCase().contains("camera")) {
                            item.selected = true
                            loadGallery(album)
                        }

                        dropdownItems.add(item)
                    }

                    // Notified once, after all albums have been added.
                    if (dropdownAdapter != null) dropdownAdapter?.notifyDataSetChanged()
                }

                override fun onError() {
                    Timber.d("onError: getPhoneAlbums: ")
                }
            })
        }

        if (mode == DisplayMode.ShoutOutPicker) {
            val soSettings = BIAppState.getInstance().formSettings.getSOSettings()

            if (soSettings != null) {
                galleryItems.clear()
                // One ImageItem per selectable image URL and no camera placeholder, which is why
                // the click handler treats every position as an image here. A null soSettings
                // leaves the grid unchanged.
                galleryItems += soSettings.titleImages.selectableImages.map { image -> ImageItem(image.url) }
                if (galleryAdapter != null) galleryAdapter?.notifyDataSetChanged()
            }
        } else {
            (activity as BIActivity).setPermissionAcceptedCallback(fetchGalleryCallback)
            // Runtime permissions exist only from API 23; earlier versions grant them at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        activity!!,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        BIActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                    )
                } else {
                    fetchGalleryCallback.callback(null)
                }
            } else {
                fetchGalleryCallback.callback(null)
            }
        }
    }

    /**
     * Puts the camera cell first, then the photos in reverse, skipping album index 0 (the
     * placeholder from fetchGalleryInfo). Example: [placeholder, p1, p2, p3] gives size 4, i = 3,
     * 2, 1, grid [camera, p3, p2, p1].
     */
    fun loadGallery(album: PhoneAlbum) {
        galleryItems.clear()

        val size = album.albumPhotos.size

        // Add camera button
        galleryItems.add(ImageItem(""))

        for (i in size - 1 downTo 1) {
            val photo = album.albumPhotos[i] as PhonePhoto
            galleryItems.add(ImageItem(photo.photoUri))
        }

        if (galleryAdapter != null) galleryAdapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        showActionBar(true, resources.getColor(R.color.colorPrimary))

        // Runs on every resume, so the toolbar, dropdown adapter and gallery fetch are rebuilt
        // each time.
        setupActionBar()


        if (hasResult) {
            doneCallback?.callback(null)
            dismiss()
        }
    }

    override fun setupActionBar() {

        // With no delegate nothing is built, including the dropdown and the gallery fetch started
        // from setupDropdown.
        if (delegate == null) return

        // Passes false to cancelCallback, whereas both back paths pass null.
        val cancelAction = {
            if (cancelCallback != null) cancelCallback?.callback(false)
            dismiss()
        }

        val doneAction = {
            if (doneCallback != null) {
                doneCallback?.callback(null)
            }
            dismiss()
        }
        val color = resources.getColor(R.color.colorPrimary)

        val tbLeftTools = ArrayList(Arrays.asList(
            TBTool(
                TBOptions.ToolType.BackBtn,
                "Cancel",
                color
            , Callback { cancelAction.invoke() }))
        )

        val tbRightTools = ArrayList(
            Arrays.asList(TBTool(
            TBOptions.ToolType.TextBtn,
            "Done",
            color
            , Callback {
                // Done with nothing selected still fires the done callback and dismisses, but it
                // never calls the delegate.
                if (selectedImageUrl != null && selectedImageUrl != "") {
                    if (isForBodyImage)
                        modalFragment?.setBodyImageUrl(selectedImageUrl!!)
                    else
                        modalFragment?.setIconImageUrl(selectedImageUrl!!)
                }

                doneAction.invoke()
            }
        )))

        // Custom title view for ImagePicker mode; its text stays as inflated until an album is
        // picked from the dropdown.
        val view = activity!!.layoutInflater.inflate(R.layout.widget_toolbar_dropdown, null)
        val txtDropdownTitle = view.findViewById<View>(R.id.txtDropdownTitle) as EMTextView

        val showDropdown = {
            if (!dropdownShowing) {
                toggleDropdown(true)
            } else
                toggleDropdown(false)
        }
        // Must run here: it creates the dropdown adapter and starts fetchGalleryInfo.
        setupDropdown(txtDropdownTitle)


        // ShoutOutPicker gets a static title with no dropdown; ImagePicker uses the inflated view,
        // and tapping it toggles the album list.
        val tbOptions: TBOptions =
            if (mode == DisplayMode.ShoutOutPicker) {
                TBOptions(
                    tbLeftTools,
                    tbRightTools,
                    TBTitleOptions(R.color.text_color_dk_gray, R.color.list_bg, "Shout Out Icon"))
            } else {
                TBOptions(
                    tbLeftTools,
                    tbRightTools,
                    TBTitleOptions(R.color.text_color_dk_gray, R.color.list_bg, "", view, Callback { showDropdown.invoke() }))
            }

        titleBarSetupForModal(toolbar, tbOptions)
    }


    private fun setupDropdown(txtDropdownTitle: EMTextView) {

        dropdownAdapter = ToolbarDropdownAdapter(activity!!, dropdownItems)
        lvDropdown?.adapter = dropdownAdapter
        lvDropdown?.onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Updates the title, loads the album into the grid, keeps exactly one item
                    // selected, then hides the list.
                    txtDropdownTitle.text = dropdownItems[position].title
                    loadGallery(dropdownItems[position].`object` as PhoneAlbum)

                    for (i in dropdownItems) i.selected = false
                    dropdownItems[position].selected = true
                    dropdownAdapter?.notifyDataSetChanged()

                    // Sets the same state as toggleDropdown(false).
                    dropdownContainer?.visibility = View.GONE
                    dropdownShowing = false
                }
            }

        // Runs after the adapter is attached, so the notifyDataSetChanged in the album callback
        // reaches the list.
        fetchGalleryInfo()
    }

    private fun toggleDropdown(show: Boolean) {
        dropdownContainer?.visibility = if (show) View.VISIBLE else View.GONE
        dropdownShowing = show
    }

    private fun fetchDropdownItems() {
        dropdownItems.clear()
        val item1 = ToolbarDropdownItem("", "Images", "9", null!!)
        item1.selected = true
        dropdownItems.add(item1)
        dropdownItems.add(ToolbarDropdownItem("", "Camera Roll", "123", null!!))
        if (dropdownAdapter != null) dropdownAdapter?.notifyDataSetChanged()
    }

    /**
     * The first back press only closes an open dropdown; the next one cancels and dismisses.
     */
    override fun onBackPressed() {
        if (dropdownShowing) {
            toggleDropdown(false)
        } else {
            if (cancelCallback != null) {
                cancelCallback?.callback(null)
            }
            dismiss()
        }
    }

    /**
     * Notifies cancel before the base class handles the click.
     */
    override fun backButtonWasClicked() {
        if (cancelCallback != null) cancelCallback?.callback(null)
        super.backButtonWasClicked()
    }

    /**
     * Implemented by the screen that receives the picked image; this fragment calls exactly one of
     * these methods per result, chosen by isForBodyImage.
     */
    interface ImagePickerModalFragmentDelegate {
        fun setIconImageUrl(imageUrl: String)
        fun setBodyImageUrl(imageUrl: String)
    }
}
