/*
 * Fills a ListView with the Orchestrator's remote definitions. Each entry is labelled by its model
 * or, when the model is null, by its raw file name. Positions in the list match positions in the
 * remotes list, so a tap picks the same entry, sets it on the Orchestrator and navigates to
 * nav_remote.
 */
package com.pelsalio.sharp_remote.ui.remote;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.model.RemoteMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app's remote definitions; tapping one makes it the app's remote and opens it.
 */
public class ChooseRemoteFragment extends Fragment {

    private Orchestrator orchestrator;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself, so it is cast directly and returned as the
        // fragment's view.
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_choose_remote, container, false);
        // Final, so the click listener indexes the same list that the names were built from.
        final List<RemoteMetadata> remotes = orchestrator.getAppRemotes();
        List<String> names = new ArrayList<>();
        for (RemoteMetadata remote : remotes) {
            names.add(remote.getModel() != null ? remote.getModel() : remote.getRawFileName());
        }
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        // Relies on the adapter holding exactly one name per remote in the same order; adding
        // entries to names alone would shift positions.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            orchestrator.setAppRemote(remotes.get(position));
            orchestrator.getNavigation().navigate(R.id.nav_remote);
        });
        return listView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        orchestrator = (Orchestrator) context;
    }
}
