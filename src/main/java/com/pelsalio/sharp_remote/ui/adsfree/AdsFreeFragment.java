/*
 * Screen for buying the ads-free product. It first shows the already-bought state taken from the
 * Orchestrator. Otherwise its button starts a billing flow, and the purchase listener updates the
 * same status text and button. A successful result for the product is stored through
 * Utils.updateAdsFreeDevice in the shared settings preferences. The Orchestrator comes from the
 * host activity in onAttach, which runs before onCreateView uses it.
 */
package com.pelsalio.sharp_remote.ui.adsfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.common.Utils;

import java.util.List;

/**
 * Offers the ads-free purchase. A paid answer is recorded in the settings, so isAdsFree() turns
 * true and the ad services hide their ads from then on.
 */
public class AdsFreeFragment extends Fragment {
    /**
     * Product ID that is both sent to the billing flow and looked for in the purchase result.
     */
    private static final String PRODUCT_ID = "ads_free";

    private Orchestrator orchestrator;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ads_free, container, false);
        TextView status = root.findViewById(R.id.ads_free_status);
        Button btnBuy = root.findViewById(R.id.btn_buy_ads_free);
        // Fetched here because the purchase listener below writes through it after the view has
        // been created.
        SharedPreferences sharedpref = requireContext().getSharedPreferences(Utils.settingsTAG, Context.MODE_PRIVATE);
        if (orchestrator.isAdsFree()) {
            status.setText(R.string.ads_free_done);
            btnBuy.setEnabled(false);
        }

        BillingClient billingClient = new BillingClient(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<String> productIds) {
                // Any other response code, or a result list without this product, shows the
                // not-paid text and leaves the button as it was, so the user can try again.
                if (responseCode == BillingClient.OK && productIds.contains(PRODUCT_ID)) {
                    Utils.updateAdsFreeDevice(sharedpref);
                    status.setText(R.string.ads_free_done);
                    btnBuy.setEnabled(false);
                } else {
                    status.setText(R.string.ads_free_not_paid);
                }
            }
        });
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingClient.launchBillingFlow(requireActivity(), PRODUCT_ID);
            }
        });
        return root;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement Orchestrator.
        orchestrator = (Orchestrator) context;
    }
}
