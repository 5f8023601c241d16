/*
 * Hosts fragments inside a navigation drawer on the side chosen by menuPosition, under a custom
 * toolbar with a title and an optional search bar. onCreate inflates the left or right drawer
 * layout. setupActionBar then wires the toolbar, the search views and the drawer toggle, and for a
 * right drawer it adds a substitute toggle icon. onResume runs setupActionBar again, so later
 * changes to hasSearchBar take effect. Fragment changes replace the container content, and the
 * loading indicator uses a named back-stack entry. A back press closes an open drawer before doing
 * anything else.
 */
package com.fenlavo.emoba.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.ActivityWithIndicator;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.fragments.ActivityIndicatorFragment;
import com.fenlavo.emoba.fragments.base.EMBaseFragment;
import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.fenlavo.emoba.widgets.controls.ClearableEditText;
import com.fenlavo.emoba.widgets.toolbar.TBOptions;

import java.util.ArrayList;

public class EMNavigationDrawerActivity extends AppCompatActivity implements EMBaseFragment.FragmentDelegate,
        NavigationView.OnNavigationItemSelectedListener, ActivityWithIndicator {

    public enum MenuPosition {
       Left, Right
    }

    public enum ToolbarItem {
        Menu, Back, Search
    }

    private DrawerLayout mDrawerLayout;
    public ArrayList<String> rootLevelFragments = new ArrayList<>();
    private FragmentManager fm;
    private Fragment currentFragment;
    private NavigationView navigationView;
    private LinearLayout searchView;
    public ClearableEditText searchField;
    private Button closeSearchBtn;
    /**
     * Read only inside setupActionBar, so changing it through hasSearchBar(boolean) takes effect
     * at the next setupActionBar call, for example in onResume.
     */
    private boolean hasSearchBar = false;
    ActionBarDrawerToggle toggle;
    private ImageView searchButton;
    private TextView titleText;
    /**
     * onCreate reads this to choose the layout, so it must be set before this onCreate runs. A
     * later change affects back handling, item selection and the next toggle setup, but not the
     * inflated layout.
     */
    private MenuPosition menuPosition = MenuPosition.Left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        switch (menuPosition) {
            case Left:
                setContentView(R.layout.activity_em_navigation_drawer_left);
                break;
            case Right:
                setContentView(R.layout.activity_em_navigation_drawer_right);
                break;
        }

        // Must follow setContentView, because every view it looks up comes from that layout.
        setupActionBar();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setBackgroundColor(getResources().getColor(R.color.drawer_item));
    }

    @Override
    protected void onResume() {
        // Rebuilding the action bar before super.onResume re-reads hasSearchBar and menuPosition
        // and creates a fresh drawer toggle each time.
        setupActionBar();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // START is the left side in left-to-right layouts. A right drawer uses Gravity.RIGHT
        // instead.
        int edge = GravityCompat.START;

        switch (menuPosition) {
            case Right:
                edge = Gravity.RIGHT;
                break;
        }

        DrawerLayout drawer = getDrawerLayout();
        // An open drawer uses up the back press. Only with the drawer closed does normal back
        // handling run.
        if(drawer.isDrawerOpen(edge)){
            drawer.closeDrawer(edge);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void setupToolbar(TBOptions tbOptions) {

    }

    /**
     * Convenience overload that always records the change on the back stack.
     */
    public void requestFragmentChange(Fragment selectedFragment, String title) {
        requestFragmentChange(selectedFragment, title, true);
    }

    public void requestFragmentChange(Fragment selectedFragment, String title, boolean addToBackStack) {
        fm = getSupportFragmentManager();

        currentFragment = selectedFragment;

        FragmentTransaction ft = fm.beginTransaction();
        rootLevelFragments.contains(title);
        if(selectedFragment != null) {
            ft.replace(R.id.fragmentContainer, selectedFragment);
            if(addToBackStack) {
                // The title doubles as the name of the back-stack entry.
                ft.addToBackStack(title);
            }
            ft.setBreadCrumbShortTitle(title)
                    .commit();
        }
    }

    public void requestViewBack() {
        onBackPressed();
    }

    public Fragment getOuterFragment(){
        return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Override
    public void showActivityIndicator() {
        FragmentManager fm = getSupportFragmentManager();

        Fragment outerFragment = getOuterFragment();
        // The indicator is only added when the container already holds a fragment, so on an empty
        // container the call does nothing.
        if(outerFragment != null){
            fm.beginTransaction().addToBackStack("activity_indicator").add(R.id.fragmentContainer, new ActivityIndicatorFragment()).commit();
        }
    }

    @Override
    public void hideActivityIndicator() {
        FragmentManager fm = getSupportFragmentManager();

        Fragment outerFragment = getOuterFragment();
        if(outerFragment != null){
            // Pops the named entry and every entry above it, which removes the indicator and
            // anything added after it.
            fm.popBackStackImmediate("activity_indicator", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // The background is reset on every selection, which overwrites any colour set through
        // setNavigationViewItemBackgroundColor.
        navigationView.setBackgroundColor(getResources().getColor(R.color.drawer_item));
        item.setChecked(true);

        // handle navigation
        switch (menuPosition) {
            case Left:
                mDrawerLayout.closeDrawer(GravityCompat.START);
                break;
            case Right:
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                break;
        }

        return true;
    }

    private void setupActionBar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        searchView = (LinearLayout) toolbar.findViewById(R.id.searchView);
        searchField = (ClearableEditText) findViewById(R.id.search_textfield);


        // The same dark gray tints the clear icon and colours the search text.
        int color = ContextCompat.getColor(this, R.color.colorDarkGray);

        Drawable clearIcon = getResources().getDrawable(R.drawable.ic_clear_white_24dp);
        // MULTIPLY against a white icon produces the gray. Each colour channel of the icon, 1.0
        // times the gray channel, gives the gray channel.
        clearIcon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        // setCompoundDrawables draws nothing without bounds, so the bounds are set to the icon's
        // intrinsic size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        searchField.setCompoundDrawables(null, null, clearIcon, null);


        // setSearchActions matches this IME action when the user submits.
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setBackgroundResource(R.drawable.edit_text_bg_white);

        int offset = EMDrawingUtils.dpToPx(this, 10);
        searchField.setPadding(offset, offset, offset, offset);

        searchField.setTextColor(color);

        closeSearchBtn = (Button)toolbar.findViewById(R.id.btnCloseSearch);
        closeSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        searchButton = (ImageView) findViewById(R.id.searchIconBtn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });

        // Without a search bar, the button is INVISIBLE, so it keeps its space, and the search row
        // is GONE. With a search bar, only the button is made visible, and the search row keeps
        // its current visibility.
        if(!hasSearchBar){
            searchButton.setVisibility(View.INVISIBLE);
            searchView.setVisibility(View.GONE);
        }else{
            searchButton.setVisibility(View.VISIBLE);
        }

        setSupportActionBar(toolbar);

        titleText = (TextView) findViewById(R.id.toolbar_title);

        // The built-in title is turned off because titleText shows the title instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(toggle);

        // Clicks on the toolbar navigation icon run onBackPressed when the toggle is not acting as
        // the drawer indicator.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Makes the toggle icon match whether the drawer is currently open.
        toggle.syncState();

        // For a right drawer, every ImageButton in the toolbar, including the toggle's own button,
        // is hidden. The button's icon is copied to rightToggle, which opens and closes the right
        // drawer. If there are several ImageButtons, the last one's drawable wins.
        if (menuPosition == MenuPosition.Right) {
            ImageView rightToggle = (ImageView) toolbar.findViewById(R.id.rightToggle);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof ImageButton) {
                    child.setVisibility(View.INVISIBLE);
                    rightToggle.setVisibility(View.VISIBLE);
                    rightToggle.setImageDrawable(((ImageButton) child).getDrawable());
                    rightToggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                            } else {
                                mDrawerLayout.openDrawer(Gravity.RIGHT);
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Must be called after setupActionBar has assigned searchField. Both callbacks are used
     * without null checks, so both must be non-null.
     */
    public void setSearchActions(final Callback searchCallback, final Callback searchFieldFocusCallback){

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking removes flag bits, so only the action id is compared with
                // IME_ACTION_SEARCH.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH) {

                    // The query is trimmed before it is passed on, so "  shoes " is sent as
                    // "shoes".
                    searchCallback.callback(v.getText().toString().trim());

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                    // Returning true uses up the search action. Other actions fall through to the
                    // default handling.
                    return true;
                }
                return false;
            }
        });

        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                searchFieldFocusCallback.callback(hasFocus);
            }
        });
    }

    /**
     * Shows the search row in place of the title and the search icon. closeSearch reverses each of
     * these steps and hides the keyboard.
     */
    private void showSearch(){
        searchView.setVisibility(View.VISIBLE);
        searchField.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);

        titleText.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
    }

    private void closeSearch(){
        searchView.setVisibility(View.GONE);

        titleText.setVisibility(View.VISIBLE);

        searchButton.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    public void setTitleText(String title){
        titleText.setText(title);
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * See the menuPosition field: the value must be set before onCreate to affect which layout is
     * inflated.
     */
    public void setMenuPosition(MenuPosition menuPosition) {
        this.menuPosition = menuPosition;
    }

    public MenuPosition getMenuPosition() {
        return menuPosition;
    }

    /**
     * Takes effect the next time setupActionBar runs.
     */
    public void hasSearchBar(boolean hasSearchBar){
        this.hasSearchBar = hasSearchBar;
    }

    /**
     * inflateMenu appends to the existing items, so calling this twice adds both menus.
     */
    public void setNavigationViewMenu(int menuId) {
        navigationView.inflateMenu(menuId);
    }

    /**
     * Overwritten by the reset in onNavigationItemSelected the next time an item is selected.
     */
    public void setNavigationViewItemBackgroundColor(int colorId) {
        navigationView.setBackgroundColor(getResources().getColor(colorId));
    }


}
