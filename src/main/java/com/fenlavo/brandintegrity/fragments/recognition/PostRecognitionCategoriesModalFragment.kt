/*
 * Presents a modal list where the user picks categories for a recognition request, then submits it
 * as a new post or a resubmission. Category groups are read from the app's form settings, and
 * reloadCategoryItems flattens them into one header row per group followed by one checkable row
 * per option, all in categoryItemList. CategoryAdapter renders that list and toggles the items in
 * it. Each toggle updates selectedCategories, and the checked callback recomputes nextBtnEnabled
 * and rebuilds the toolbar. Submit runs attemptSubmitForm, which copies the selected ids into the
 * request, checks required groups, uploads any local images one after another and then calls
 * submitPost, whose endpoint depends on mode.
 */
package com.fenlavo.brandintegrity.fragments.recognition

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView

import butterknife.ButterKnife

import com.brandintegrity.R
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIDataService
import com.fenlavo.brandintegrity.comms.utils.PermissionsUtil
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.BIBaseModalFragment
import com.fenlavo.brandintegrity.fragments.base.DataParentDelegate
import com.fenlavo.brandintegrity.models.BottomToolbarOptions
import com.fenlavo.brandintegrity.models.CategoryGroup
import com.fenlavo.brandintegrity.models.CategoryItem
import com.fenlavo.brandintegrity.models.FormMode
import com.fenlavo.brandintegrity.models.request.PostRecognitionReq
import com.fenlavo.brandintegrity.models.response.PostRecognitionRes
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.brandintegrity.widgets.BICheckbox
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.modals.EMDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import it.sephiroth.android.library.tooltip.Tooltip

class PostRecognitionCategoriesModalFragment : BIBaseModalFragment() {
    private var adapter: CategoryAdapter? = null
    internal var titleBarOptions: TBOptions? = null
    /**
     * Flat list of header and option rows. The adapter holds this same list, so every clear or
     * refill here must be followed by notifyDataSetChanged to be seen.
     */
    private val categoryItemList = ArrayList<CategoryItem>()
    /**
     * Mirrors the items whose selected flag is true, with no duplicates. attemptSubmitForm reads
     * only this list when it builds the request's category ids.
     */
    internal val selectedCategories = ArrayList<CategoryItem>()
    /**
     * Read by fetchCategories and reloadCategoryItems to preselect options, so it must be set
     * through setPostRecognitionReq before the view is created.
     */
    private var postRecognitionReq: PostRecognitionReq? = null
    /**
     * Becomes the enabled flag of the Submit tool each time setupActionBar runs.
     */
    private var nextBtnEnabled: Boolean = false
    /**
     * Groups kept for validation and for redrawing after a failed submit. While this is null,
     * attemptSubmitForm skips the required-group check.
     */
    private var cachedCategoryGroups: List<CategoryGroup>? = null
    /**
     * Invoked with null by the toolbar's Back action, just before the modal dismisses itself.
     */
    private var cancelCallback: Callback? = null
    /**
     * Adding and Editing choose both the toolbar title and the endpoint in submitPost. With any
     * other value, including null, submitPost sends nothing.
     */
    private var mode: FormMode? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {

        // Inflates the modal layout and binds annotated views to it. Nothing is filled in until
        // onViewCreated.
        val view = inflater.inflate(R.layout.fragment_modal_peer_rec_categories, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter wraps categoryItemList by reference rather than a copy, so later changes to
        // that list appear after a notify.
        adapter = CategoryAdapter(activity!!, categoryItemList)
        view.findViewById<ListView>(com.fenlavo.brandintegrityandroid.R.id.lvCategories)?.adapter = adapter
        (activity as BIActivity).showBottomToolbar(BottomToolbarOptions(2, 1))

        // Rows are loaded before the checked callback is attached. Options preselected from the
        // request therefore enable Submit through reloadCategoryItems, not through that callback.
        fetchCategories()

        // Recomputes whether Submit is allowed after each toggle. Each Submission group
        // contributes one flag: a required group gives true only if some selected item has the
        // same group name, and an optional group always gives true. Example: group A is required
        // with nothing checked and group B is optional, which gives [false, true], so Submit is
        // disabled. If the form settings have no recognition settings, `?: return` leaves the flag
        // and the toolbar unchanged.
        adapter?.setItemCheckedCallback(object : Callback{
            override fun callback(dataModel: Any?) {
                // The adapter always passes its own data list, so this cast holds for calls coming
                // from CategoryAdapter.
                val dataCategoryItems = dataModel as List<CategoryItem>
                val requiredGroups: ArrayList<Boolean> = ArrayList()
                for (catGroup in BIAppState.getInstance().formSettings.getPRSettings()?.getCategoryGroups(CategoryGroup.CategoryGroupType.Submission) ?: return ) {
                    if(catGroup.required){
                        requiredGroups.add(dataCategoryItems.find { it.group!!.categoryGroupName == catGroup.categoryGroupName && it.selected } != null)
                    }else{
                        requiredGroups.add(true)
                    }
                }
                nextBtnEnabled = requiredGroups.all { it }
                setupActionBar()
            }

        })

    }

    /**
     * Builds the rows only when both the form settings and their recognition settings exist.
     * Otherwise the list stays as it was and the notify still runs.
     */
    private fun fetchCategories(){
        var categoryGroups: List<CategoryGroup>? = null
        if(BIAppState.getInstance().formSettings != null && BIAppState.getInstance().formSettings.getPRSettings() != null){
            categoryGroups = BIAppState.getInstance().formSettings.getPRSettings()?.getCategoryGroups(CategoryGroup.CategoryGroupType.Submission)
            if (categoryGroups != null) {
                cachedCategoryGroups = categoryGroups
                reloadCategoryItems(categoryGroups)

                // reloadCategoryItems has already flagged the matching rows. This second step also
                // fills selectedCategories, which is where the submit path reads its ids from.
                if (postRecognitionReq?.categories != null){
                    setSelectedCategoriesFromCategoryIdList(postRecognitionReq?.categories!!)
                }
            }
        }

        adapter?.notifyDataSetChanged()
    }

    /**
     * Each header's description lists its limits. For example, a required group with a maximum of
     * 3 gives "(min of 1,max of 3)", and a group with neither gives "()". Setting failedValidation
     * marks every header, and option rows are preselected from the request's category ids.
     */
    private fun reloadCategoryItems(categoryGroups: List<CategoryGroup>, failedValidation: Boolean = false){
        categoryItemList.clear()
        for (catgroup in categoryGroups) {
            val optionsTitles = ArrayList<String>()
            if (catgroup.required) {
                optionsTitles.add("min of 1")
            }
            if (catgroup.maxSelectableCategories > 0) {
                optionsTitles.add("max of " + catgroup.maxSelectableCategories)
            }
            val groupTitle = "(" + TextUtils.join(",", optionsTitles) + ")"

            val catItem = CategoryItem(catgroup.categoryGroupName, groupTitle, CategoryItem.CellType.Header)
            catItem.group = catgroup
            catItem.failedValidation = failedValidation
            categoryItemList.add(catItem)

            for (catOption in catgroup.categoryOptions) {
                var catOptItem: CategoryItem? = null
                var selected = false
                // A single preselected option enables Submit here, without the per-group
                // requirement check done by the checked callback.
                if(postRecognitionReq?.categories?.size ?: 0 > 0 && postRecognitionReq?.categories?.contains(catOption.id) == true)
                {
                    nextBtnEnabled = true
                    setupActionBar()
                    selected = true
                }

                catOptItem = CategoryItem(catOption.name, catOption.description, CategoryItem.CellType.Cell, catgroup, catOption.id, selected)
                categoryItemList.add(catOptItem)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The toolbar is rebuilt on every resume, so it reflects the current nextBtnEnabled and
        // mode.
        showActionBar(true, resources.getColor(R.color.colorPrimary))

        setupActionBar()
    }

    /**
     * Builds the toolbar only while delegate is non-null. Back runs the cancel callback and then
     * dismisses the modal. Submit starts attemptSubmitForm and is shown in the disabled colour
     * while nextBtnEnabled is false.
     */
    override fun setupActionBar() {
        if (delegate!= null) {
            var back = object: Callback{
                override fun callback(modelData: Any?) {
                    cancelCallback?.callback(null)
                    dismiss()
                }
            }
            var submit = object: Callback{
                override fun callback(modelData: Any?) {
                    attemptSubmitForm()
                }
            }

            var primaryColor = resources.getColor(R.color.colorPrimary)

            val toolbarTitle = if(mode == FormMode.Editing) "Edit Categories" else "Peer Recognition"
            titleBarOptions = TBOptions(
                    listOf(TBTool(TBOptions.ToolType.BackBtn, "Back", primaryColor, back)),
                    listOf(TBTool(TBOptions.ToolType.TextBtn, "Submit", primaryColor, BIAppState.secondaryDisabledColor, submit, nextBtnEnabled)
                    ),
                    R.color.text_color_dk_gray, R.color.list_bg, toolbarTitle)

            // Requires the fragment's view to exist. Because this method runs from toggles and
            // upload callbacks, those must happen while the view is attached.
            val toolbar = view!!.findViewById<Toolbar>(com.fenlavo.brandintegrityandroid.R.id.toolbar)
            titleBarSetupForModal(toolbar, titleBarOptions!!)
        }
    }


    /**
     * An inner class, so row clicks can update the fragment's selectedCategories and anchor
     * tooltips to its activity.
     */
    inner class CategoryAdapter(internal var context: Context, data: List<CategoryItem>) : ArrayAdapter<CategoryItem>(context, R.layout.item_category_checkable, data) {
        internal var data: List<CategoryItem>? = data
        private var itemCheckedCallback: Callback? = null

        /**
         * Counts and items come from data, the list shared with the fragment, rather than from
         * ArrayAdapter's own storage.
         */
        override fun getCount(): Int {
            return data!!.size
        }

        override fun getItem(position: Int): CategoryItem? {
            return data!![position]
        }

        /**
         * Inflates a new row on every call instead of reusing convertView. The layout is chosen by
         * cellType. For any other cell type, the convertView passed in is returned as is and must
         * be non-null.
         */
        public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val holder = ViewHolder()
            val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val item = getItem(position)

            when (item?.cellType) {
                CategoryItem.CellType.Header -> {
                    convertView = vi.inflate(R.layout.item_category_header, parent, false)
                    holder.txtInstructions = convertView!!.findViewById<View>(R.id.txtInstructions) as EMTextView
                    holder.txtTitle = convertView.findViewById<View>(R.id.txtTitle) as EMTextView
                    convertView.tag = holder

                    // Headers turn red only after a failed validation. Because each row is
                    // inflated fresh, headers that are not marked keep the layout's default
                    // colour.
                    if(item!!.failedValidation) {
                        holder.txtInstructions?.setTextColor(0xFFFF0000.toInt())
                    }

                    holder.txtTitle?.text = item.name
                    holder.txtInstructions?.text = item.description
                }
                CategoryItem.CellType.Cell -> {
                    convertView = vi.inflate(R.layout.item_category_checkable, parent, false)
                    holder.checkbox = convertView!!.findViewById<View>(R.id.checkbox) as BICheckbox
                    holder.txtTitle = convertView.findViewById<View>(R.id.txtTitle) as EMTextView
                    holder.ivInfo = convertView.findViewById<View>(R.id.ivInfo) as ImageView
                    convertView.tag = holder

                    // When the group has a limit and has already reached it, a checked item can
                    // only be unchecked, and a click on an unchecked item is ignored. For example,
                    // with a maximum of 2 and two items checked, tapping a third changes nothing,
                    // while tapping one of the two clears it.
                    holder.checkbox!!.setOnClickListener {
                        // A maximum of 0 means the group has no selection limit
                        val maxSelectable = item!!.group!!.maxSelectableCategories
                        if (maxSelectable > 0 && getCheckedItemsForGroup(item.group, data!!) >= maxSelectable) {
                            if (item.selected) {
                                item.selected = false
                                if(selectedCategories.contains(item)) {
                                    selectedCategories.remove(item)
                                }
                                holder.checkbox!!.isChecked = false
                                itemCheckedCallback?.callback(data)
                            }
                            return@setOnClickListener
                        }

                        // Both the checkbox and the model are flipped from item.selected, not from
                        // the checkbox's own state, which keeps the two in step.
                        holder.checkbox?.isChecked = !(item?.selected ?: true)
                        item?.selected = !(item?.selected ?: true)

                        // Keeps selectedCategories in line with the flag just flipped, with no
                        // duplicate entries.
                        if (item.selected) {
                            if(!selectedCategories.contains(item)) {
                                selectedCategories.add(item)
                            }
                        } else{
                            if(selectedCategories.contains(item)) {
                                selectedCategories.remove(item)
                            }
                        }

                        // Passes the whole row list so the listener can recheck every required
                        // group.
                        if(itemCheckedCallback != null) {
                            itemCheckedCallback?.callback(data)
                        }
                    }

                    holder.txtTitle?.text = item?.name

                    // An info tooltip is offered only when the group enables showOnHover and the
                    // item has a description. Newlines in the text are turned into <br> before the
                    // tooltip is built.
                    if (item?.group?.showOnHover!! && item.description != null) {
                        val toolTip = Tooltip.make(
                                activity,
                                Tooltip.Builder(position)
                                        .anchor(holder.ivInfo, Tooltip.Gravity.TOP)
                                        .closePolicy(
                                                Tooltip.ClosePolicy()
                                                        .insidePolicy(true, false)
                                                        .outsidePolicy(true, false),
                                                0
                                        )
                                        .activateDelay(300)
                                        .withStyleId(R.style.Tooltip)
                                        .text(item?.description?.replace("\n", "<br>"))
                                        .withArrow(true)
                                        .build()
                        )

                        holder.ivInfo?.visibility = if (item?.description != null) View.VISIBLE else View.GONE

                        // Tapping the info icon toggles the tooltip between shown and hidden.
                        holder.ivInfo?.setOnClickListener {
                            if (toolTip.isShown) { toolTip.hide() } else { toolTip.show() }
                        }

                    }else{
                        // Options without a tooltip hide the info icon.
                        holder.ivInfo?.visibility = View.GONE
                    }

                    // Sets the checkbox from the model each time the row is drawn, because the row
                    // is newly inflated.
                    holder.checkbox?.isChecked = item!!.selected
                }
                else -> {}
            }

            return convertView!!
        }

        /**
         * Only one listener is kept. A later call replaces the earlier one.
         */
        fun setItemCheckedCallback(itemCheckedCallback: Callback) {
            this.itemCheckedCallback = itemCheckedCallback
        }


        /**
         * Holds the views of one row while getView binds it.
         */
        inner class ViewHolder {
            var txtTitle: EMTextView? = null
            var txtInstructions: EMTextView? = null
            var checkbox: BICheckbox? = null
            var ivInfo: ImageView? = null
        }
    }

    /**
     * Work is subscribed on a new thread and observed on the main thread. The activity indicator
     * is hidden on either completion or error. After a successful post, the modal and the bottom
     * toolbar close. Then either the parent DataParentDelegate is told the new post id, or a done
     * screen is pushed.
     */
    fun submitPost(pReq: PostRecognitionReq){
        if(mode == FormMode.Adding) {
            api?.postRecognition(pReq)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe { }
                ?.doOnComplete {
                    (activity as BIActivity).hideActivityIndicator()
                }
                ?.doOnError {
                    (activity as BIActivity).hideActivityIndicator()
                }
                ?.subscribe(object : io.reactivex.Observer<PostRecognitionRes> {

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(data: PostRecognitionRes) {
                        val postId = data.post.id
                        dismiss()
                        (activity as BIActivity).hideModalView(true)
                        (activity as BIActivity).hideBottomToolbar()

                        // A parent of type DataParentDelegate updates its own item in place, so no
                        // done screen is pushed.
                        val delegate = parentFragmentDelegate
                        if(delegate != null && delegate is DataParentDelegate){
                            delegate.updateChildItem(postId)
                        }else{
                            val postRecognitionDoneFragment = PostRecognitionDoneFragment()
                            postRecognitionDoneFragment.setPostId(postId)
                            postRecognitionDoneFragment.setBackText("Activity")
                            // The activity is captured now because the back action runs after this
                            // modal has been dismissed, when activity may already be null.
                            val hostActivity = activity
                            postRecognitionDoneFragment.setBackAction(object : Callback {
                                override fun callback(modelData: Any?) {
                                    this@PostRecognitionCategoriesModalFragment.delegate?.requestViewBack()

                                    // The active tab's toolbar is rebuilt only when at most one
                                    // back-stack entry remains, meaning the user is back at the
                                    // tab's root.
                                    if (hostActivity != null && hostActivity.supportFragmentManager.backStackEntryCount <= 1) {
                                        (hostActivity as BIActivity).activeTabFragment?.setupActionBar()
                                    }
                                }
                            })
                            (activity as BIBaseFragment.FragmentDelegate).requestFragmentChange(postRecognitionDoneFragment, false)
                        }
                    }

                    // Logs the failure and shows a generic warning dialog.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()

                        EMDialog
                            .EMDialogBuilder(activity, EMDialog.ModalType.Warning)
                            .setTitle("Error!")
                            .setOkBtnText("Ok")
                            .setMsg("An error occurred processing your request.")
                            .build()
                            .show()
                    }

                    override fun onComplete() {

                    }
                })
        }else if(mode == FormMode.Editing){
            // A resubmission is sent with formId and recipientModels cleared.
            pReq.formId = null
            pReq.recipientModels = null
            api?.postResubmission(pReq)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe { }
                ?.doOnComplete {
                    (activity as BIActivity).hideActivityIndicator()
                }
                ?.doOnError {
                    (activity as BIActivity).hideActivityIndicator()
                }
                ?.subscribe(object : io.reactivex.Observer<PostRecognitionRes> {

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(data: PostRecognitionRes) {
                        val postId = data.post.id
                        dismiss()
                        (activity as BIActivity).hideModalView(true)
                        (activity as BIActivity).hideBottomToolbar()

                        val delegate = parentFragmentDelegate
                        if(delegate != null && delegate is DataParentDelegate){
                            delegate.updateChildItem(postId)
                        }else{
                            val postRecognitionDoneFragment = PostRecognitionDoneFragment()
                            postRecognitionDoneFragment.setPostId(postId)
                            postRecognitionDoneFragment.setBackText("Activity")
                            val hostActivity = activity
                            postRecognitionDoneFragment.setBackAction(object : Callback {
                                override fun callback(modelData: Any?) {
                                    this@PostRecognitionCategoriesModalFragment.delegate?.requestViewBack()

                                    if (hostActivity != null && hostActivity.supportFragmentManager.backStackEntryCount <= 1) {
                                        (hostActivity as BIActivity).activeTabFragment?.setupActionBar()
                                    }
                                }
                            })
                            (activity as BIBaseFragment.FragmentDelegate).requestFragmentChange(postRecognitionDoneFragment, false)
                        }
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()

                        EMDialog
                            .EMDialogBuilder(activity, EMDialog.ModalType.Warning)
                            .setTitle("Error!")
                            .setOkBtnText("Ok")
                            .setMsg("An error occurred processing your request.")
                            .build()
                            .show()
                    }

                    override fun onComplete() {

                    }
                })

        }
    }

    /**
     * Steps run in this order: show the busy toolbar, collect ids, validate, upload images,
     * submit. A missing request means nothing happens at all.
     */
    private fun attemptSubmitForm(){
        val pReq = postRecognitionReq ?: return

        // Replaces Submit with a grey "Submitting" tool that has no callback. Repeated taps
        // therefore do not start a second submission.
        titleBarOptions = titleBarOptions?.setRightOptions(listOf(TBTool(TBOptions.ToolType.TextBtn, "Submitting", R.color.text_color_med_gray, null)))
        val toolbar = view!!.findViewById<Toolbar>(com.fenlavo.brandintegrityandroid.R.id.toolbar)
        titleBarSetupForModal(toolbar, titleBarOptions!!)

        val categoryIds = ArrayList<String>()
        // The list is attached before it is filled, so pReq.categories ends up holding every
        // selected id. reloadCategoryItems then uses those ids to keep the checks when it redraws
        // after a failed validation.
        pReq.categories = categoryIds
        for(item in selectedCategories.filter{ it.id != null}){
            categoryIds.add(item.id!!)
        }

        var validated = true
        // Every required group needs at least one checked row in categoryItemList. Example: if
        // required group A has 0 checked and required group B has 1, validation fails. The rows
        // are then redrawn with red headers, and nothing is uploaded or sent.
        if(cachedCategoryGroups != null) {
            for (group in cachedCategoryGroups!!) {
                val groupCount = getCheckedItemsForGroup(group, categoryItemList)

                if (group.required && groupCount == 0) {
                    validated = false
                }
            }

            if (!validated) {
                reloadCategoryItems(cachedCategoryGroups!!, true)
                adapter?.notifyDataSetChanged()
                return
            }
        }

        // A non-empty full-size media URL starts a chain of uploads: full size, then thumbnail,
        // then imageUrl if it is local. Each step replaces the field with the uploaded result, and
        // the request is submitted only after the last step.
        if(pReq.Media != null && pReq.Media!!.ImageUrlFullSize != "" && pReq.Media!!.ImageUrlFullSize != null) {
            PermissionsUtil.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, object : Callback {
                override fun callback(modelData: Any?) {
                    if (activity != null) {
                        (activity as BIActivity).showActivityIndicator()
                    }

                    // A null result from the full-size upload ends the chain here with an error
                    // message, and submitPost is not called.
                    BIDataService.uploadImage(activity, pReq.Media!!.ImageUrlFullSize, false, object : Callback {
                        override fun callback(modelData: Any?) {
                            if (modelData != null) {
                                pReq.Media!!.ImageUrlFullSize = modelData as String

                                BIDataService.uploadImage(activity, pReq.Media!!.ImageUrlThumbnail, false, object : Callback {
                                    override fun callback(modelData: Any?) {
                                        if (modelData == null) {
                                            showUploadError()
                                            return
                                        }
                                        pReq.Media!!.ImageUrlThumbnail = modelData as String

                                        // An imageUrl that is non-empty and lacks "http" is
                                        // treated as local and is uploaded. Otherwise it is sent
                                        // unchanged.
                                        if (pReq.imageUrl != "" && !pReq.imageUrl.contains("http")) {
                                            BIDataService.uploadImage(activity, pReq.imageUrl, true, object : Callback {
                                                override fun callback(modelData: Any?) {
                                                    if (modelData == null) {
                                                        showUploadError()
                                                        return
                                                    }
                                                    pReq.imageUrl = modelData as String
                                                    submitPost(pReq)
                                                }
                                            })
                                        }else{
                                            submitPost(pReq)
                                        }
                                    }
                                })
                            } else {
                                showUploadError()
                            }
                        }
                    })
                }
            })
        }else if(pReq.imageUrl != "" && !pReq.imageUrl.contains("http")){
            PermissionsUtil.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, object : Callback {
                override fun callback(modelData: Any?) {
                    if (activity != null) {
                        (activity as BIActivity).showActivityIndicator()
                    }

                    BIDataService.uploadImage(activity, pReq.imageUrl, true, object : Callback {
                        override fun callback(modelData: Any?) {
                            if(modelData != null) {
                                pReq.imageUrl = modelData as String
                                submitPost(pReq)
                            } else {
                                showUploadError()
                            }
                        }
                    })
                }
            })
        }else{
            // Nothing to upload, so the request is sent straight away with the indicator showing.
            if (activity != null) {
                (activity as BIActivity).showActivityIndicator()
            }
            submitPost(pReq)
        }
    }

    /**
     * Does nothing once the fragment has no activity. Otherwise it hides the indicator, rebuilds
     * the toolbar so Submit replaces "Submitting", and shows the warning dialog.
     */
    private fun showUploadError() {
        if (activity == null) return
        (activity as BIActivity).hideActivityIndicator()
        setupActionBar()
        EMDialog
            .EMDialogBuilder(activity, EMDialog.ModalType.Warning)
            .setTitle("Error!")
            .setOkBtnText("Ok")
            .setMsg("An error occurred processing your request.")
            .build()
            .show()
    }

    /**
     * Must be called before the view is created for preselection to apply. attemptSubmitForm later
     * changes this same object.
     */
    fun setPostRecognitionReq(postRecognitionReq: PostRecognitionReq) {
        this.postRecognitionReq = postRecognitionReq
    }

    /**
     * Matches rows to the given ids and rebuilds selectedCategories from the matches. Rows whose
     * ids are not listed keep whatever selected flag they already had.
     */
    fun setSelectedCategoriesFromCategoryIdList(categories: List<String>){
        selectedCategories.clear()
        for(item in categoryItemList){
            if(categories.contains(item.id)) {
                item.selected = true
                selectedCategories.add(item)
            }
        }
    }

    /**
     * Groups are matched by name, and every row and the group itself must be non-null. Example:
     * with rows [A header, A1 checked, A2 checked, B1 checked], group A gives 2.
     */
    fun getCheckedItemsForGroup(group: CategoryGroup?, data: List<CategoryItem>): Int{
        var count = 0
        for(item in data){
            if(item.group!!.categoryGroupName == group!!.categoryGroupName && item.selected){
                count++
            }
        }
        return count
    }

    /**
     * Stores the callback that the toolbar's Back action runs before dismissing.
     */
    fun setCancelCallback(cancelCallback: Callback) {
        this.cancelCallback = cancelCallback
    }

    /**
     * Must be set before submitting, since submitPost sends nothing unless the mode is Adding or
     * Editing.
     */
    fun setMode(mode: FormMode) {
        this.mode = mode
    }
}
