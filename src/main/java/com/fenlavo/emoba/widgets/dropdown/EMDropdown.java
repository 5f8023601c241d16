/*
 * Draws a header showing the selected item; tapping it slides a list of DropdownItem rows down
 * from above, and tapping the header again, the overlay close button or a row slides the list back
 * up. setItems stores the items, sizes the list from one measured row and rebuilds every row.
 * Selection lives in each item's isSelected flag and is redrawn by rebuilding all rows. The
 * isShowing and isClosing flags are shared by the open and close paths, and a close runs the
 * caller's action before closedCallback. Styling comes from XML attributes that init reads around
 * the layout inflation in initComponents.
 */
package com.fenlavo.emoba.widgets.dropdown;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.utils.EMDrawingUtils;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

public class EMDropdown extends LinearLayout {
    /**
     * setItems copies entries into this list, so this instance is kept. After updateList, child
     * positions in itemContainer match indexes here.
     */
    public List<DropdownItem> dropdownItems = new ArrayList<>();
    public TextView selectedItemTextView;
    public ImageView btnDropdownArrow;
    public ImageView blurImage;
    public LinearLayout closeBtn;
    private LinearLayout itemContainer;
    private LinearLayout listViewContainer;
    private TextView emptyListViewText;
    /**
     * Each callback is optional. The opened and closed callbacks receive null; itemClickCallback
     * receives the clicked DropdownItem.
     */
    private Callback closedCallback, openedCallback, itemClickCallback;
    public enum SimpleAlignment {
        Left, Right, Center;
        /**
         * Any value outside 0 to 2 falls back to Left, so an unexpected attribute value never
         * throws.
         */
        public static SimpleAlignment get(int idx)
        {
            switch(idx) {
                case 0: return SimpleAlignment.Left;
                case 1: return SimpleAlignment.Right;
                case 2: return SimpleAlignment.Center;
                default: return SimpleAlignment.Left;

            }

        }
    }
    private SimpleAlignment dropdownViewAlignment = SimpleAlignment.Left;
    /**
     * Colors are ARGB ints. Fields with no initializer stay 0 (fully transparent, or no arrow
     * resource) when the one-argument constructor skips init. dropdownViewPadding is in pixels.
     */
    private int dropdownViewBackgroundColor,
                dropdownViewArrowColor,
                dropdownViewPadding = 15,
                dropdownViewArrowIcon,
                itemViewBackgroundColor,
                itemViewTextColor,
                itemViewSelectedTextColor = Color.BLACK,
                dropdownViewItemViewId = R.layout.item_dropdown,
                defaultItemColor = Color.DKGRAY,
                dropdownViewTextColor;
    private RelativeLayout selectedItemView;

    private boolean isShowing = false;
    private boolean isClosing = false;
    /**
     * Pixel distance the list slides. It stays 0 until setItems calls setTableHeight, so opening
     * before then moves the list no distance.
     */
    private int tableHeight = 0;
    /**
     * Milliseconds, passed to setDuration for both the open and the close animation.
     */
    private long DROPDOWN_ANIMATION_DURATION = 250;
    private int EMPTY_LISTVIEW_MSG_HEIGHT = 50;
    private boolean useBlur = false;
    /**
     * Extra pixels the close animation moves beyond tableHeight, so the list ends 2 px higher than
     * where the open animation starts it.
     */
    private int spacerHeight = 2;
    private View backgroundViewForBlur;

    /**
     * The int is widened to long. Only animations started after this call use the new value.
     */
    public EMDropdown setAnimationDuration(int duration) {
        this.DROPDOWN_ANIMATION_DURATION = duration;
        return this;
    }

    public EMDropdown setClosedCallback(Callback closedCallback) {
        this.closedCallback = closedCallback;
        return this;
    }

    public EMDropdown setOpenedCallback(Callback openedCallback) {
        this.openedCallback = openedCallback;
        return this;
    }

    public EMDropdown setItemClickCallback(Callback itemClickCallback) {
        this.itemClickCallback = itemClickCallback;
        return this;
    }

    /**
     * To use a blur background for the dropdown, pass in a View to setBackgroundViewForBlur to
     * define what view blur is captured for. Then set useBlur to true.
     * @param useBlur will tell the dropdown to use the BackgroundViewForBlur as the background
     *                blurred image.
     * @return this dropdown
     */
    public EMDropdown setUseBlur(boolean useBlur) {
        this.useBlur = useBlur;
        return this;
    }

    /**
     *
     * @param view this defines what view blur is captured for. To use, set useBlur to true.
     * @return this dropdown
     */
    public EMDropdown setBackgroundViewForBlur(View view) {
        this.backgroundViewForBlur = view;
        return this;
    }

    public EMDropdown setItemViewTextColor(int color) {
        itemViewTextColor = color;
        return this;
    }

    public EMDropdown setItemViewSelectedTextColor(int color) {
        itemViewSelectedTextColor = color;
        return this;
    }

    public EMDropdown setDefaultItemColor(int color) {
        defaultItemColor = color;
        return this;
    }

    /**
     * Skips attribute parsing, setComponentValues and handleAlignment, so the header keeps the
     * inflated layout's look and the colors keep their field defaults.
     */
    public EMDropdown(Context context) {
        super(context);
        initComponents();
    }

    public EMDropdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EMDropdown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * The item layout id and item colors are read before inflating. The header styling is read and
     * applied only after initComponents, because setComponentValues and handleAlignment touch the
     * inflated child views. The finally block recycles the TypedArray even if applying a value
     * throws.
     */
    public void init(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EMDropdown, 0, 0);
        dropdownViewItemViewId = a.getResourceId(R.styleable.EMDropdown_itemViewLayout, R.layout.item_dropdown);
        itemViewBackgroundColor = a.getColor(R.styleable.EMDropdown_itemViewBackground, getResources().getColor(R.color.white));
        itemViewTextColor = a.getColor(R.styleable.EMDropdown_itemViewTextColor, getResources().getColor(R.color.colorDarkGray));

        initComponents();

        try {
            dropdownViewAlignment = SimpleAlignment.get(a.getInt(R.styleable.EMDropdown_dropdownViewAlignment, 0));
            // getDimensionPixelSize converts the attribute to whole pixels; the fallback 15 is
            // used as raw pixels.
            dropdownViewPadding = a.getDimensionPixelSize(R.styleable.EMDropdown_dropdownViewPadding, 15);
            dropdownViewBackgroundColor = a.getColor(R.styleable.EMDropdown_dropdownViewBackground, getResources().getColor(R.color.white));
            dropdownViewTextColor = a.getColor(R.styleable.EMDropdown_dropdownViewTextColor, getResources().getColor(R.color.colorMedGray));
            dropdownViewArrowColor = a.getColor(R.styleable.EMDropdown_dropdownViewArrowColor, getResources().getColor(R.color.colorMedGray));
            dropdownViewArrowIcon = a.getResourceId(R.styleable.EMDropdown_dropdownViewArrowIcon, R.drawable.dropdown_icon);
            setComponentValues();
            handleAlignment();
        } finally {
            a.recycle();
        }
    }

    /**
     * Inflates dropdown_view into this layout and wires the header to toggle on isShowing and the
     * close button to always close. It must run before any method that touches the child views.
     */
    public void initComponents() {
        inflate(getContext(), R.layout.dropdown_view, this);
        selectedItemTextView = (TextView)findViewById(R.id.selectedItemTextView);
        btnDropdownArrow = (ImageView)findViewById(R.id.btnDropdownArrow);
        selectedItemView = (RelativeLayout)findViewById(R.id.selectedItemView);
        selectedItemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isShowing) {
                    showDropdown();
                }
                else {
                    closeDropdown(null);
                }

            }
        });
        blurImage = (ImageView)findViewById(R.id.blurImage);
        closeBtn = (LinearLayout)findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDropdown(null);
            }
        });
        listViewContainer = (LinearLayout)findViewById(R.id.listViewContainer);
        itemContainer = (LinearLayout)findViewById(R.id.itemContainer);
    }

    /**
     * Only Center changes the layout: the text is centered, and the arrow loses ALIGN_PARENT_END
     * and sits just after the text instead. Left and Right keep the layout as inflated.
     */
    private void handleAlignment() {
        switch(dropdownViewAlignment) {
            case Center:
                RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) selectedItemTextView.getLayoutParams();
                textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                selectedItemTextView.setLayoutParams(textParams);

                RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) btnDropdownArrow.getLayoutParams();
                arrowParams.addRule(RelativeLayout.END_OF, R.id.selectedItemTextView);
                arrowParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                btnDropdownArrow.setLayoutParams(arrowParams);
                break;
        }
    }

    /**
     * Moves the list tableHeight pixels up, then animates it back to zero translation. The start
     * action shows the close overlay with either a blurred capture or a tinted background, then
     * fires openedCallback. isShowing is set right after the animation starts, so a header tap
     * during the slide already closes.
     */
    public void showDropdown() {
        final View table = listViewContainer;
        table.setTranslationY(-tableHeight);
        table.animate().withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        closeBtn.setVisibility(VISIBLE);
                        if(useBlur) {
                            // The old drawable is cleared before a new capture is requested.
                            // Blurry downsamples the captured view by 10, blurs it with radius 5
                            // off the main thread and sets the result on blurImage. On
                            // OutOfMemoryError the image is only set to 60% alpha.
                            try {
                                if (blurImage.getDrawable() != null) {
                                    blurImage.setImageDrawable(null);
                                }
                                if (backgroundViewForBlur != null) {
                                    Blurry.with(EMDropdown.this.getContext())
                                            .sampling(10)
                                            .radius(5)
                                            .async()
                                            .capture(EMDropdown.this.backgroundViewForBlur)
                                            .into(blurImage);
                                }
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                blurImage.setAlpha(.6f);
                            }
                        }
                        else {
                            closeBtn.setBackgroundColor(getResources().getColor(R.color.overlay_background));
                        }
                        if(openedCallback != null) {
                            openedCallback.callback(null);
                        }
                    }
                })
                .translationY(0)
                .setDuration(DROPDOWN_ANIMATION_DURATION)
                .start();
        isShowing = true;;
    }

    /**
     * Slides the list up by tableHeight + spacerHeight. When the animation ends, it hides the
     * overlay, removes the blur or tint, clears both flags, and runs closeAction before
     * closedCallback. A call made while a close is running returns at once, and its closeAction
     * never runs.
     */
    public void closeDropdown(final Callback closeAction) {
        if (isClosing) {
            return;
        }
        isClosing = true;
        final View table = listViewContainer;
        table.animate().withEndAction(new Runnable() {
            @Override
            public void run() {
                closeBtn.setVisibility(GONE);
                if (useBlur) {
                    blurImage.setImageDrawable(null);
                } else {
                    closeBtn.setBackgroundColor(Color.TRANSPARENT);
                }
                isShowing = false;
                isClosing = false;
                if (closeAction != null) {
                    closeAction.callback(null);
                }
                if (closedCallback != null) {
                    closedCallback.callback(null);
                }
            }
        })
        .translationY(-(tableHeight + spacerHeight))
        .setDuration(DROPDOWN_ANIMATION_DURATION)
        .start();
    }

    /**
     * Applies the attribute values to the header views. SRC_ATOP tints the arrow icon's opaque
     * pixels with dropdownViewArrowColor, and the same padding goes on all four sides.
     */
    public void setComponentValues() {
        selectedItemTextView.setTextColor(dropdownViewTextColor);
        selectedItemView.setBackgroundColor(dropdownViewBackgroundColor);
        btnDropdownArrow.setImageResource(dropdownViewArrowIcon);
        btnDropdownArrow.setColorFilter(dropdownViewArrowColor, PorterDuff.Mode.SRC_ATOP);
        selectedItemView.setPadding(dropdownViewPadding, dropdownViewPadding, dropdownViewPadding, dropdownViewPadding);
    }

    /**
     * Replaces the contents of the existing list, recomputes the list height, then selects the
     * first item, which rebuilds every row. The given list must hold at least one item, because
     * get(0) is read unconditionally.
     */
    public EMDropdown setItems(List<DropdownItem> dropdownItems) {
        if(this.dropdownItems.size() > 0) {
            this.dropdownItems.clear();
        }
        this.dropdownItems.addAll(dropdownItems);
        setTableHeight();
        setSelectedItem(dropdownItems.get(0), false);
        return this;
    }

    public void setSelectedItem(DropdownItem item) {
        setSelectedItem(item, false);
    }

    /**
     * Puts the item's label in the header and makes it the only selected entry among
     * dropdownItems. With skipListUpdate true, the rows keep their previous styling until the next
     * updateList.
     */
    public void setSelectedItem(DropdownItem item, boolean skipListUpdate) {
        selectedItemTextView.setText(item.label);
        deselectAllItems();
        item.isSelected = true;
        if(!skipListUpdate) {
            updateList();
        }
    }

    public void setSelectedIdx(int idx) {
        setSelectedIdx(idx, false);
    }

    /**
     * idx must be a valid index into dropdownItems.
     */
    public void setSelectedIdx(int idx, boolean skipListUpdate) {
        setSelectedItem(dropdownItems.get(idx), skipListUpdate);
    }

    private void deselectAllItems() {
        for(DropdownItem item : dropdownItems) {
            item.isSelected = false;
        }
    }

    /**
     * Inflates one row, measures it with unspecified constraints and treats every row as that
     * height. Example: 12 rows of 100 px with a reported screen height of 1000 give 1200, which is
     * trimmed to 1100, then 1000, so tableHeight becomes 1015 with the 15 px margin. An empty list
     * uses EMPTY_LISTVIEW_MSG_HEIGHT instead.
     */
    private void setTableHeight() {
        int height = 0;
        int totalHeight = 0;
        if(dropdownItems.size() > 0) {
            View view = inflate(getContext(), dropdownViewItemViewId, null);
            view.measure(0,0);
            int maxScreenHeight = EMDrawingUtils.getDisplayMetrics(getContext()).getHeight();
            height = view.getMeasuredHeight();
            // drop whole rows until the list fits on the screen
            totalHeight = dropdownItems.size() * height;
            while (totalHeight > maxScreenHeight) {
                totalHeight -= height;
            }
            totalHeight += 0;
            tableHeight = totalHeight + 15;
        }
        else {
            tableHeight = EMPTY_LISTVIEW_MSG_HEIGHT;
        }
    }

    /**
     * Receives a row's index as a boxed Integer. The selection and itemClickCallback run only
     * after the close animation ends, so the header text changes after the list has slid up. If a
     * close is already running, closeDropdown returns and this selection is not applied.
     */
    Callback itemSelectionListener = new Callback() {
        @Override
        public void callback(Object o) {
            final int idx = (int)o;
            EMDropdown.this.closeDropdown(new Callback() {
                @Override
                public void callback(Object o) {
                    setSelectedItem(dropdownItems.get(idx));
                    if(itemClickCallback != null) {
                        itemClickCallback.callback(dropdownItems.get(idx));
                    }
                }
            });
        }
    };


    /**
     * updateList adds rows in list order, so a child index equals the item's index in
     * dropdownItems.
     */
    private View getItemViewForIdx(int idx) {
        return itemContainer.getChildAt(idx);
    }

    /**
     * Removes and reinflates every row rather than restyling existing ones, so each call costs one
     * inflation per item.
     */
    private void updateList() {
        itemContainer.removeAllViews();
        DropdownItem item;
        int count = dropdownItems.size();
        for(int i = 0; i < count; i ++) {
            item = dropdownItems.get(i);
            itemContainer.addView(buildDropdownItemView(i, item));
        }
    }

    /**
     * Each row captures its index, not the item, so a click selects whatever sits at that index
     * when the close finishes. Selected rows end in itemViewSelectedTextColor and bold; all others
     * end in defaultItemColor and regular weight. Every row gets itemViewBackgroundColor.
     */
    private View buildDropdownItemView(final int idx, DropdownItem item) {
        View v = inflate(getContext(), dropdownViewItemViewId, null);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                itemSelectionListener.callback(idx);
            }
        });
        TextView label = (TextView)v.findViewById(R.id.txtLabel);
        label.setText(item.label);
        label.setTextColor(itemViewTextColor);
        label.setBackgroundColor(itemViewBackgroundColor);
        if(item.isSelected) {
            label.setTextColor(itemViewSelectedTextColor);
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else {
            label.setTextColor(defaultItemColor);
            label.setTypeface(Typeface.DEFAULT);
        }
        return v;
    }

    // Adapter for a ListView-based dropdown; not used by this view.
    class DropdownItemAdapter extends ArrayAdapter<DropdownItem> {

        Context context;
        int layoutResourceId;
        List<DropdownItem> data = null;

        public DropdownItemAdapter(Context context, int layoutResourceId, List<DropdownItem> data) {
            super(context, layoutResourceId, data);

            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        /**
         * Reuses convertView when one is given and stores the label in a DropdownHolder tag, so
         * findViewById runs once per inflated row. The context passed to the constructor must be
         * an Activity for the inflater cast to succeed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            DropdownHolder holder = null;

            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new DropdownHolder();
                holder.itemLabel = (TextView) row.findViewById(R.id.txtLabel);

                row.setTag(holder);
            } else {
                holder = (DropdownHolder) row.getTag();
            }

            DropdownItem item = data.get(position);
            holder.itemLabel.setText(item.label);

            // Styling is reapplied on every call because a recycled row may still carry another
            // item's selected color and typeface.
            applyCellStyles(holder);
            if(item.isSelected) {
                holder.itemLabel.setTextColor(itemViewSelectedTextColor);
                holder.itemLabel.setTypeface(Typeface.DEFAULT_BOLD);
            }
            else {
                holder.itemLabel.setTextColor(defaultItemColor);
                holder.itemLabel.setTypeface(Typeface.DEFAULT);
            }

            return row;
        }

        private void applyCellStyles(DropdownHolder holder) {
            holder.itemLabel.setTextColor(itemViewTextColor);
            holder.itemLabel.setBackgroundColor(itemViewBackgroundColor);
        }

        class DropdownHolder {
            TextView itemLabel;
        }
    }
}
