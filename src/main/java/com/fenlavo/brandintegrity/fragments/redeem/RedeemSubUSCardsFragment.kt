/*
 * Fills the redeem tab with four gift card rows, all using the same drawable. The rows offer four,
 * three, two and one amounts in turn. The base class creates the adapter first; this class then
 * fills items and tells the adapter to redraw.
 */
package com.fenlavo.brandintegrity.fragments.redeem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brandintegrity.R
import com.fenlavo.brandintegrity.models.cells.RedeemCardCellModel

import java.util.Arrays

class RedeemSubUSCardsFragment : BIBaseRedeemTabFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Adds nothing beyond the base layout inflation.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Add list content!
        populateList()

        // Needed because items are added after the base class has already handed the list to the
        // adapter.
        adapter?.notifyDataSetChanged()
    }

    override fun populateList() {
        // Clearing first means a repeat call, for example when the view is recreated, rebuilds the
        // four rows instead of adding four more.
        items.clear()

        // Each row takes a drawable and a list of amount labels; the lists shrink by one per row,
        // from four down to one.
        items.add(RedeemCardCellModel(R.drawable.amazongiftcard, Arrays.asList("$10", "$25", "$50", "$100")))
        items.add(RedeemCardCellModel(R.drawable.amazongiftcard, Arrays.asList("$10", "$25", "$50")))
        items.add(RedeemCardCellModel(R.drawable.amazongiftcard, Arrays.asList("$10", "$25")))
        items.add(RedeemCardCellModel(R.drawable.amazongiftcard, Arrays.asList("$10")))
    }
}
