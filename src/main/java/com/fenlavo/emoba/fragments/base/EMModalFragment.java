/*
 * Modal fragment whose layout holds its own toolbar controller and a content frame; setContentView
 * and setupToolbar do nothing until onCreateView has found those views.
 */
package com.fenlavo.emoba.fragments.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.widgets.toolbar.TBOptions;
import com.fenlavo.emoba.widgets.toolbar.ToolBarController;

public class EMModalFragment extends EMBaseFragment {

    ToolBarController modalToolbarController;
    FrameLayout modalContentContainer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_em_modal, container, false);

        modalToolbarController = view.findViewById(R.id.modalToolbarController);
        modalContentContainer = view.findViewById(R.id.modalContentContainer);

        return view;
    }

    public void setContentView(View v)
    {
        if (modalContentContainer != null) {
            // Adds v alongside any views already there, so calling this again stacks views rather
            // than replacing them.
            modalContentContainer.addView(v);
        }
    }

    public void setupToolbar(TBOptions toolbarOptions)
    {
        if (modalToolbarController != null) {
            // Configures the modal's own toolbar rather than going through the activity delegate.
            modalToolbarController.setup(getActivity(), toolbarOptions);
        }
    }
}
