/*
 * Knowledge screen that lists KnowledgeItem titles from InternalStorage with a Quiz row added at
 * the end. It opens FragmentKnowledgeDetails for an item and FragmentQuiz for the last row. Rows
 * live in knowledgeData while listData stays null, so the getDataRepository override builds the
 * list, and showListOrDetails takes the list branch as long as showDetails is false.
 */
package de.valvirio.allergohelp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.valvirio.allergohelp.data.InternalStorage;
import de.valvirio.allergohelp.data.model.KnowledgeItem;
import de.quataro.ui.CustomListViewItemDataRepository;

import java.util.List;
import java.util.TimeZone;

/**
 * Knowledge list fragment
 *
 */

public class FragmentKnowledge extends AphacomDefaultClass {

    private List<KnowledgeItem> knowledgeData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Only logs the device's time zone ID; nothing else uses it.
        Log.d(FragmentKnowledge.this.getClass().getName(), "DEFAULT TIME ZONE: " + TimeZone.getDefault().getID());

        buttonNavLeft.setVisibility(View.GONE);
        buttonNavRight.setVisibility(View.GONE);

        imgBtnBack.setVisibility(View.GONE);
        imgBtnForward.setVisibility(View.GONE);

        listViewSectionHeader.setVisibility(View.GONE);

        textViewHeaderTitle.setText("Wissen");

        imageViewHeader.setImageResource(R.drawable.header_image_knowledge_1);

        knowledgeData = InternalStorage.getKnowledgeList();

        showListOrDetails();

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The Quiz row sits one past the items. With 5 items, positions 1–5 give indexes 0–4;
        // position 6 gives 5, which is not below 5, so the quiz opens. A null knowledgeData also
        // goes to the quiz branch.
        if (knowledgeData != null && position - 1 < knowledgeData.size()) {
            Log.d(FragmentKnowledge.class.getName(), "Start knowledge details");

            KnowledgeItem knowledgeItem = knowledgeData.get(position - 1);

            // Load details fragment
            Bundle fragmentArguments = new Bundle();
            // FragmentKnowledgeDetails reads this "uid" to look the item up again.
            fragmentArguments.putInt("uid", knowledgeItem.uid);
            startFragment(FragmentKnowledgeDetails.class.getName(), fragmentArguments);

        } else {
            Log.d(FragmentKnowledge.class.getName(), "Start quiz");
            // Load quiz
            startFragment(FragmentQuiz.class.getName(), null);
        }
    }

    @Override
    protected CustomListViewItemDataRepository getDataRepository() {

        CustomListViewItemDataRepository dataRepository;

        if (knowledgeData == null) {
            dataRepository = new CustomListViewItemDataRepository();
        } else {

            dataRepository = new CustomListViewItemDataRepository();
            // Rows follow knowledgeData order, so a row's index matches position - 1 in
            // onListItemClick. Null data gives an empty list with no Quiz row.
            for (int i = 0; i < knowledgeData.size(); i++) {
                KnowledgeItem currentKnowledgeItem = knowledgeData.get(i);
                dataRepository.addItem(currentKnowledgeItem.title, false);
            }
            // Add quiz as last item
            dataRepository.addItem("Quiz", false);
        }

        return dataRepository;
    }
}
