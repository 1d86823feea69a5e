/*
 * Shows a help page that sets the version label to "v" plus the installed package's version name
 * and, when its remote-broken text is tapped, navigates to the instructions destination through
 * the host activity's Orchestrator. onAttach stores the host as the Orchestrator before the view
 * is built, so the click handler can use it.
 */
package com.pelsalio.sharp_remote.ui.notworking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;

public class NotWorkingFragment extends Fragment {

    private Orchestrator orchestrator;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_not_working, container, false);
        final TextView textViewVersion = root.findViewById(R.id.appVersion);
        // If there is no activity or the package lookup throws, the label keeps the text from the
        // layout; a version name of "2.1" shows as "v2.1".
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                textViewVersion.setText("v" + pInfo.versionName);
            }
        }catch (PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
        }

        TextView remoteBroken =  root.findViewById(R.id.remoteBrokenAtvContent);
        remoteBroken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orchestrator.getNavigation().navigate(R.id.nav_atv_instructions);
            }
        });
        return root;
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Casting without a check means a host that does not implement Orchestrator fails here
        // with ClassCastException.
        orchestrator = (Orchestrator) context;
    }
}
