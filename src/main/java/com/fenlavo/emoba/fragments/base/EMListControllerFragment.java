/*
 * Abstract list fragment that inflates layoutResId, binds items to an SBaseArrayAdapter, and shows
 * tvEmptyListView whenever the list is empty. The subclass's fetchData runs once the view is
 * created and again on every swipe refresh, unless a custom refresh listener replaces it.
 * setRefreshing lets the subclass control the spinner.
 */
package com.fenlavo.emoba.fragments.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.widgets.adapters.SBaseArrayAdapter;
import com.fenlavo.emoba.widgets.adapters.models.SListItemModel;
import com.fenlavo.emoba.widgets.controls.EMTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment showing a swipe-to-refresh ListView with an empty-list placeholder
 */
public abstract class EMListControllerFragment extends EMBaseFragment
{
    /**
     * Handed to the adapter in onCreateView; assigning a new list to this field later does not
     * change what the adapter was given.
     */
    public List<SListItemModel> items = new ArrayList<>();
    public SwipeRefreshLayout swipeRefreshLayout;
    public ListView listView;
    public SBaseArrayAdapter adapter;
    public SwipeRefreshLayout.OnRefreshListener refreshListener;
    /**
     * The layout must contain swipeRefreshLayout, listView and tvEmptyListView, and a change must
     * be made before onCreateView runs.
     */
    public int layoutResId = R.layout.fragment_em_list_view;

    public EMTextView tvEmptyListView;
    /**
     * Applied only when the view is created.
     */
    public String emptyListText = "No Items";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(layoutResId, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        listView = view.findViewById(R.id.listView);

        adapter = new SBaseArrayAdapter(this, this.getContext(), items);
        listView.setAdapter(adapter);

        tvEmptyListView = view.findViewById(R.id.tvEmptyListView);
        tvEmptyListView.setText(emptyListText);

        // The ListView shows tvEmptyListView instead of rows whenever the adapter has no items.
        listView.setEmptyView(tvEmptyListView);

        // The fetchData listener is installed here unless one was set earlier. Call
        // setOnRefreshListener to replace it.
        swipeRefreshLayout.setOnRefreshListener(refreshListener != null ? refreshListener : new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchData();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Runs on each view creation, so a recreated view fetches again.
        fetchData();
    }

    public abstract void fetchData();

    /**
     * Sets a custom OnRefreshListener on the swipe refresh layout
     *
     * @param refreshListener Refresh Listener
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener refreshListener)
    {
        this.refreshListener = refreshListener;
        // Before the view exists the listener is only stored, and onCreateView installs it later.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    /**
     * Set refreshing indicator to true or false
     *
     * @param refreshing True or false for refreshing state
     */
    public void setRefreshing(boolean refreshing)
    {
        // Does nothing before the view is created.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }
}
