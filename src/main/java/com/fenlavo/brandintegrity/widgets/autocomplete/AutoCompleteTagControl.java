/*
 * Builds a tag-picking search box. Text typed into the search field waits for 600 ms of silence,
 * then goes to a caller-supplied SearchCallback, whose results fill a ListView below the field.
 * Tapping a result turns it into a tag view in a flex container and records it in selectionList,
 * and backspace on an empty field removes the newest tag. selectionList and the tag container's
 * children grow and shrink together at the end, so entry i in one matches child i in the other. A
 * generation counter lets only the newest search's results reach the list, and an optional maximum
 * stops searching once that many tags are chosen.
 */
package com.fenlavo.brandintegrity.widgets.autocomplete;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brandintegrity.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenlavo.brandintegrity.widgets.delegates.SearchCallback;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.widgets.controls.EMEditText;
import com.fenlavo.emoba.widgets.controls.EMTextView;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class AutoCompleteTagControl extends LinearLayout {

    /**
     * Milliseconds without typing that must pass before a search runs.
     */
    private static final long SEARCH_DEBOUNCE_DELAY = 600;

    private List<AutoCompleteItem> sourceList;

    private AutoCompleteAdapter adapter;
    /**
     * Current search results; the adapter is built over this same list object, so it is changed in
     * place and then notifyDataSetChanged is called, never replaced.
     */
    private List<AutoCompleteItem> itemList;
    /**
     * Chosen items in the order their tags were added, kept in step with tagContainer's children.
     */
    private List<AutoCompleteItem> selectionList;
    private Callback itemDeleteCallback;
    public  Callback itemClickCallback;

    @BindView(R.id.tagContainer)    FlexboxLayout tagContainer;
    @BindView(R.id.listContainer)   LinearLayout listContainer;
    @BindView(R.id.itemsListView)   ListView itemsListView;
    @BindView(R.id.txtLabel)        EMTextView txtLabel;
    @BindView(R.id.txtEmptyView)    EMTextView txtEmptyView;
    @BindView(R.id.txtSearchTerm)   EMEditText txtSearchTerm;

    private SearchCallback searchTermEnteredCallback;
    /**
     * A value of -1 turns the selection limit off; any other value is compared for equality with
     * the selection count.
     */
    private int maxSelectionAmount;
    private boolean maxReached = false;

    private ProgressBar progressBar;

    /**
     * Incremented for each search request; a response is applied only if no later request has
     * started since.
     */
    private int searchGeneration = 0;

    public AutoCompleteTagControl(Context context) {
        super(context);
        init();
    }

    public AutoCompleteTagControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoCompleteTagControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors: creates the lists before the adapter and listeners use
     * them, inflates the layout into this view, binds the annotated fields, then wires up the list
     * and the search field.
     */
    private void init() {
        sourceList = new ArrayList<AutoCompleteItem>();

        itemList = new ArrayList<>();
        selectionList = new ArrayList<>();

        View view = inflate(getContext(), R.layout.widget_auto_complete, this);
        ButterKnife.bind(this, view);
        adapter = new AutoCompleteAdapter(getContext(), itemList);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer row holds the loading spinner shown while a search is pending; as a footer it
        // sits at position itemList.size() in the list.
        View footerView = inflater.inflate(R.layout.listview_footer_spinner, null);
        progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar);

        itemsListView.addFooterView(footerView);
        txtEmptyView.setText("No items");
        itemsListView.setEmptyView(txtEmptyView);
        itemsListView.setAdapter(adapter);
        // Keeps a scrolling parent from taking over the gesture so the results list itself
        // scrolls; returning false still lets the list handle the touch.
        itemsListView.setOnTouchListener((v, event) -> {
            // Setting on Touch Listener for handling the touch inside ScrollView
            // Disallow the touch request for parent scroll on touch of child view
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

        itemsListView.setOnItemClickListener((parent, view1, position, id1) -> {
            // Taps on the footer spinner row land at an index past the results and are ignored.
            if (position >= itemList.size()) {
                return;
            }
            AutoCompleteItem item = itemList.get(position);
            boolean contains = false;

            // Duplicates are found by id rather than by object identity, so an item already tagged
            // is not added again.
            for (AutoCompleteItem selectedItem : selectionList) {
                if (selectedItem.id.equals(item.id)) {
                    contains = true;
                }
            }

            if (!contains) {
                addTag(item);
                txtSearchTerm.setText("");
                txtSearchTerm.requestFocus();
                // After a pick the results are cleared and hidden; clearing the text also fires
                // the text watcher, whose delayed task keeps the list hidden for the empty field.
                itemList.clear();
                adapter.notifyDataSetChanged();
                listContainer.setVisibility(GONE);

                if (itemClickCallback != null) {
                    itemClickCallback.callback(item);
                }
            }

            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(txtSearchTerm, 0);
            txtSearchTerm.requestFocus();

        });

        txtSearchTerm.setOnKeyListener((v, keyCode, event) -> {
            final int action = event.getAction();

            // Only the key press is acted on; other actions, such as the key release, are reported
            // as handled.
            if (action != KeyEvent.ACTION_DOWN) {
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DEL) {
                Timber.d("tag count: %s", tagContainer.getChildCount());

                // Backspace removes the newest tag only when the field is already empty, so
                // deleting typed characters is unaffected; the last child view and the last
                // selection entry are removed together to keep them aligned.
                if (((EMEditText) v).val().equals("") && tagContainer.getChildCount() > 0) {
                    tagContainer.removeViewAt(tagContainer.getChildCount() - 1);

                    selectionList.remove(selectionList.size() - 1);

                    if (itemDeleteCallback != null) {
                        // The delete callback receives null, not the removed item.
                        itemDeleteCallback.callback(null);
                    }
                }
            }

            return false;
        });

        txtSearchTerm.addTextChangedListener(new TextWatcher() {

            // One timer per watcher; each edit cancels it and schedules a fresh task, so typing a,
            // b and c within 600 ms of each other gives a single search for "abc" 600 ms after the
            // last key.
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Shows the results area as soon as any edit starts; the delayed task below may
                // hide it again.
                listContainer.setVisibility(VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                timer.cancel();
                timer = new Timer();
                // Timer tasks run on a background thread, so the task posts its work back through
                // runOnUiThread, which needs this control's context to be an Activity.
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        ((Activity) getContext()).runOnUiThread(() -> {
                            // With a limit set and reached, no search is made; the empty view
                            // shows the formatted limit message and the results are cleared.
                            if (maxSelectionAmount != -1 && selectionList.size() == maxSelectionAmount) {
                                txtEmptyView.setText(String.format(getContext().getString(R.string.max_selections_reached), maxSelectionAmount));
                                listContainer.setVisibility(VISIBLE);
                                itemList.clear();
                                adapter.notifyDataSetChanged();
                            } else {
                                // Restores the normal empty text, which the limit branch may have
                                // replaced.
                                txtEmptyView.setText("No items");

                                // An empty field hides the results instead of searching.
                                if (s.length() > 0) {
                                    listContainer.setVisibility(VISIBLE);
                                    searchList(s.toString());
                                } else {
                                    listContainer.setVisibility(GONE);
                                }
                            }
                        });
                    }

                }, SEARCH_DEBOUNCE_DELAY);
            }

        });
    }

    /**
     * Appends to selectionList and adds a tag view at the end of tagContainer in the same step,
     * which lets backspace remove the last of each together. Tags show shortName, while list rows
     * show longName.
     */
    private void addTag(AutoCompleteItem item) {
        selectionList.add(item);
        View tagView = inflate(getContext(), R.layout.item_auto_complete_tag, null);
        EMTextView txtTag = (EMTextView) tagView.findViewById(R.id.txtTag);
        txtTag.setText(item.shortName);
        tagContainer.addView(tagView);
        if (maxSelectionAmount != -1 && selectionList.size() == maxSelectionAmount) {

        }
    }

    /**
     * Clears old results, shows the spinner and asks searchTermEnteredCallback for matches. The
     * reply may arrive later and is cast to a list of AutoCompleteItem; it is filtered against
     * current selections and appended, then the spinner is hidden.
     */
    public void searchList(String txtSearchTerm) {
        if (txtSearchTerm == null || txtSearchTerm.equals("")) {
            return;
        }

        Timber.d("txtSearchTerm: %s", txtSearchTerm);

        progressBar.setVisibility(View.VISIBLE);
        itemList.clear();
        adapter.notifyDataSetChanged();
        // Example: a search for "ab" takes generation 1, then "abc" takes 2; if the "ab" reply
        // arrives afterwards, 1 differs from 2 and the reply is dropped, so older results never
        // overwrite newer ones.
        final int generation = ++searchGeneration;
        searchTermEnteredCallback.search(txtSearchTerm, object -> {
            if (generation != searchGeneration) {
                return;
            }
            List<AutoCompleteItem> tempList = (List<AutoCompleteItem>) object;

            // Remove already selected options
            for (Iterator<AutoCompleteItem> it = tempList.iterator(); it.hasNext(); ) {
                AutoCompleteItem item = it.next();

                for (AutoCompleteItem selectedItem : selectionList) {
                    if (item.id.equals(selectedItem.id)) {
                        it.remove();
                    }
                }
            }

            itemList.addAll(tempList);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(GONE);
        });
    }

    /**
     * Stores the list and refreshes the adapter; the adapter itself is built over itemList, not
     * over this list.
     */
    public void setSourceList(List<AutoCompleteItem> sourceList) {
        this.sourceList = sourceList;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * When maintainOrder is true, adds a tag for each given item in order; when it is false
     * nothing is added. Items are not checked against existing selections or the limit.
     */
    public void setSelectedItems(List<AutoCompleteItem> itemList, boolean maintainOrder) {
        if (maintainOrder) {
            for (AutoCompleteItem item : itemList) {
                addTag(item);
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made through it change the control's selection
     * state.
     */
    public List<AutoCompleteItem> getSelectedItems() {
        return selectionList;
    }

    public void setItemClickCallback(Callback itemClickCallback) {
        this.itemClickCallback = itemClickCallback;
    }

    public void setItemDeleteCallback(Callback itemDeleteCallback) {
        this.itemDeleteCallback = itemDeleteCallback;
    }

    public void setTxtLabel(String label) {
        txtLabel.setText(label);
    }

    /**
     * Must be set before any search runs, since searchList calls it without a null check.
     */
    public void setSearchTermEnteredCallback(SearchCallback searchTermEnteredCallback) {
        this.searchTermEnteredCallback = searchTermEnteredCallback;
    }

    /**
     * Pass -1 for no limit.
     */
    public void setMaxSelectionAmount(int maxSelectionAmount) {
        this.maxSelectionAmount = maxSelectionAmount;
    }

    /**
     * Row adapter over the same list as itemList, so after each notifyDataSetChanged the shown
     * rows match the current results.
     */
    public class AutoCompleteAdapter extends ArrayAdapter<AutoCompleteItem> {

        Context context;
        List<AutoCompleteItem> data = null;

        public AutoCompleteAdapter(Context context, List<AutoCompleteItem> data) {
            super(context, R.layout.item_auto_complete, data);
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            // Counts straight from the shared data list.
            return data.size();
        }

        @Override
        public AutoCompleteItem getItem(int position) {
            return data.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first created.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_auto_complete, parent, false);

                holder = new ViewHolder();
                holder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
                holder.ivUserIcon = (ImageView) convertView.findViewById(R.id.ivUserIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            AutoCompleteItem object = getItem(position);
            holder.txtUserName.setText(object.longName);

            // Loads the item's image into the icon, showing a placeholder until it arrives and
            // caching on disk.
            Glide.with(context)
                    .load(object.imageUrl)
                    .centerCrop()
                    .placeholder(R.drawable.profile_icon)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.ivUserIcon);

            return convertView;
        }

        public class ViewHolder {
            public TextView txtUserName;
            public ImageView ivUserIcon;
        }

    }

}
