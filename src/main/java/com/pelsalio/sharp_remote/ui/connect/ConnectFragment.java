package com.pelsalio.sharp_remote.ui.connect;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.common.EventsHelper;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.model.CustomizedWifiDeviceInfo;
import com.pelsalio.sharp_remote.model.RemoteMetadata;
import com.pelsalio.sharp_remote.remotecontrol.AndroidBasedSmartRemote;
import com.pelsalio.sharp_remote.remotecontrol.ConnectSDKRemote;
import com.pelsalio.sharp_remote.remotecontrol.FireTVRemote;
import com.pelsalio.sharp_remote.remotecontrol.IRemoteControl;
import com.pelsalio.sharp_remote.remotecontrol.MqttRemote;
import com.pelsalio.sharp_remote.remotecontrol.RokuRemote;
import com.pelsalio.sharp_remote.remotecontrol.SkyQRemote;
import com.pelsalio.sharp_remote.remotecontrol.VestelRemote;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.tv.support.remote.core.NetworkHelper;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.android.tv.support.remote.discovery.Discoverer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.stealthcopter.networktools.PortScan;

import io.resourcepool.ssdp.client.SsdpClient;
import io.resourcepool.ssdp.client.response.SsdpResponse;
import io.resourcepool.ssdp.model.DiscoveryListener;
import io.resourcepool.ssdp.model.DiscoveryRequest;
import io.resourcepool.ssdp.model.SsdpRequest;
import io.resourcepool.ssdp.model.SsdpService;
import io.resourcepool.ssdp.model.SsdpServiceAnnouncement;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectFragment extends Fragment {

    /**
     * Number of attempts with the same remote before fallbacks begin; onFailure compares
     * getConnectionRetries() with this value, with one less and with one more to pick the next
     * step.
     */
    private static final int CONNECTION_RETRIES = 5;
    /**
     * Hosting activity, cast in onAttach; the code reads and sets the current and original remote
     * types, the active IRemoteControl, navigation and analytics through it.
     */
    private Orchestrator orchestrator;
    /**
     * Context from onAttach; connect calls use it, and the connect callback falls back to
     * getContext() when it is null.
     */
    private Context mContext;
    private final static boolean DEBUG = false;
    /**
     * SSDP search of the latest customDiscover call, kept so that the next call and stopDiscovery
     * can stop it.
     */
    private SsdpClient ssdpClient;
    /**
     * Installed as the active remote in onAttach and installed again by resetConnectionSettings
     * and recoverFromPairingFailure after a failed session; mListener comes from it.
     */
    private AndroidBasedSmartRemote defaultRemoteControl;
    /**
     * Receives selection and list events; every tap handled as an Android-based connect goes
     * through its onDeviceSelected.
     */
    private Listener mListener;


    /**
     * Types whose SSDP matches carry the description URL into a VestelRemote, and whose connect
     * screen shows a waiting text instead of opening the manual IP dialog.
     */
    private EnumSet<RemoteType> VESTEL_TYPES = EnumSet.of(RemoteType.VESTEL, RemoteType.TOSHIBA, RemoteType.HAIER,
            RemoteType.JVC, RemoteType.FINLUX, RemoteType.HITACHI
    );
    /**
     * Types that, at CONNECTION_RETRIES failures, fall back to a VestelRemote built from the temp*
     * values saved in connectToRemoteAddress, and whose SSDP search also accepts description XML
     * naming VESTEL.
     */
    private EnumSet<RemoteType> VESTEL_TYPES_AS_SECONDARY = EnumSet.of(RemoteType.PANASONIC);
    /**
     * Types whose fallback at CONNECTION_RETRIES failures is a RokuRemote on the same IP. HAIER is
     * also in VESTEL_TYPES, so it gets the Vestel-style discovery as well as the Roku fallback.
     */
    private EnumSet<RemoteType> ROKU_TYPES_AS_SECONDARY = EnumSet.of(RemoteType.HAIER, RemoteType.HISENSE,
            RemoteType.SHARP, RemoteType.PHILIPS);
    private EnumSet<RemoteType> FIRETV_TYPE = EnumSet.of(RemoteType.TOSHIBA);

    /**
     * Singleton from DiscoveryManager.getInstance; it stays null until the first discover call,
     * and discover uses that to tell a first start from a restart.
     */
    private DiscoveryManager connectSDKDiscoveryManager;
    /**
     * Time between if we receive intent and display no connection error.
     */
    private static final long ERROR_DELAY = 250;

    /**
     * Broadcasts received within this many milliseconds of the registration in onResume are
     * ignored by mConnectionChangeReceiver.
     */
    private static final long IGNORE_INTENT_DELAY = 200;

    public static final String TAG = "ATVRemote.ListFragment";
    private static final String SERVICE_DIAL = "urn:dial-multiscreen-org:service:dial:1";
    private static final String SERVICE_TV = "urn:schemas-upnp-org:device:tvdevice:1";
    private static final String[] VALID_SERVICES = {SERVICE_DIAL, SERVICE_TV};

    private WifiManager mWifiManager;

    private Discoverer mDiscoverer;
    private ListView mHubListView;
    private LinearLayout mHubListLinearLayout;
    private ArrayAdapter<DeviceInfo> mHubAdapter;
    /**
     * Backing list of mHubAdapter: adapter.add appends here, and clear or remove on it followed by
     * notifyDataSetChanged updates the list view.
     */
    private ArrayList<DeviceInfo> mHubList = new ArrayList<DeviceInfo>();
    private final HubDiscoveryListener mDiscoveryListener = new HubDiscoveryListener();

    // Views related to error overlays
    private View mNoWifiErrorOverlay;
    private Button mWifiSettingsButton;
    private TextView mNoWifiHint;
    private View mNoDevicesErrorOverlay;
    private TextView mNoDevicesHint;
    private TextView mNoDevicesStatus;
    private TextView textCannotFindDevice;
    private TextView textGotoAtvGuide;

    /**
     * Main-thread handler: it is passed to the Discoverer with the listener, carries the delayed
     * no-devices check, and receives the continuation posted by fetchServiceLocationManually.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private final ConnectSDKDiscoveryListener connectSDKDiscoveryListener = new ConnectSDKDiscoveryListener();
    /**
     * Description XML of the latest accepted SSDP answer, overwritten by each match.
     */
    private String _xmlData = "";
    /**
     * Body fetched by fetchServiceLocationManually; empty when no fetch has run or the last one
     * failed, in which case connectToRemoteAddress uses the XML carried by the list entry.
     */
    private String manuallyXmlData = "";
    /**
     * Values of the last tapped VESTEL_TYPES_AS_SECONDARY entry, read by
     * fallbackVestelConnectionRetry; they persist until another such tap overwrites them.
     */
    private String tempDeviceServiceLocation;
    private String tempDeviceServiceLocationXML;
    /**
     * Set by resetConnectionSettings so that further failures reaching the same callback return at
     * once; each new callback from getOnConnectFinishCallback clears it.
     */
    private boolean connectionIsReset = false;
    /**
     * -1 means no port was saved, and fallbackVestelConnectionRetry then leaves the VestelRemote's
     * own port in place.
     */
    private int tempVestelPort = -1;

    /**
     * Exposes the receiver that onResume registers and onPause unregisters.
     */
    public BroadcastReceiver getConnectionChangeReceiver() {
        return mConnectionChangeReceiver;
    }

    private boolean isConnecting = false;

    /**
     * Receives device list events from this Fragment.
     */
    public interface Listener {
        /* Called when a device was selected. */
        public void onDeviceSelected(DeviceInfo deviceInfo);

        /* Called when the current list of devices has been updated. */
        public void onDevicesUpdated();

        /* Called when no devices were found. */
        public void onNoDevices();

        /* Called when there is no network to discover devices on. */
        public void onNoConnectivity();
    }

    /**
     * Builds everything that does not need a view: the default remote becomes the active one at
     * once, and the adapter is made here so onCreateView can bind it. A context that is not an
     * Orchestrator fails with a ClassCastException that names the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            orchestrator = (Orchestrator) context;
            mContext = context;
            defaultRemoteControl = new AndroidBasedSmartRemote(context);
            orchestrator.setRemoteControl(defaultRemoteControl);
            mListener = defaultRemoteControl.getCustomizedDeviceListListener();
            // The resource id -1 is never inflated because getView builds each row from
            // list_item_hub itself; mHubList is passed so the adapter and the discovery code work
            // on one list.
            mHubAdapter = new ArrayAdapter<DeviceInfo>(context, -1, mHubList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LinearLayout v = (LinearLayout) convertView;
                    // Rows are recycled: a convertView handed back by the list is filled again,
                    // and only a missing one is inflated.
                    if (v == null) {
                        v = (LinearLayout) LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.list_item_hub, parent, false);
                    }
                    TextView serviceNameTextView = v.findViewById(R.id.list_item_hub);
                    TextView ipTextView = v.findViewById(R.id.list_item_hub_ip);
                    serviceNameTextView.setText(getItem(position).getName());
                    Object deviceItem = getItem(position);
                    // Entries made by this code carry their IP; Discoverer entries only have a
                    // URI, from which Utils.getIpFromUri takes the address.
                    if (deviceItem instanceof CustomizedWifiDeviceInfo) {
                        ipTextView.setText(((CustomizedWifiDeviceInfo) deviceItem).getIp());
                    } else {
                        ipTextView.setText(Utils.getIpFromUri(getItem(position).getUri()));
                    }

                    return v;
                }
            };
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Orchestrator");
        }
    }

    /**
     * Binds the shared adapter to the list, wires the tap handler and the error overlays, and
     * chooses what the cannot-find text does for the current remote type.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_connect, container, false);
        mHubListLinearLayout = root.findViewById(R.id.list_item_hub_container);
        mHubListView = root.findViewById(R.id.hubs);
        mHubListView.setAdapter(mHubAdapter);
        // A new view, as on the way back from a cancelled or refused PIN, takes taps again.
        isConnecting = false;
        mHubListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // This guard drops taps while a connection is in progress. It is cleared in
                // resetConnectionSettings, when every retry is exhausted, and when this view is made.
                if (!isConnecting) {
                    isConnecting = true;
                    // Routing: an entry from this code's own searches takes the type-specific
                    // connect unless the original type is DEFAULT; a plain DeviceInfo from the
                    // Discoverer always takes the Android-based path, which switches the remote
                    // type to DEFAULT.
                    Object deviceItem = mHubAdapter.getItem(position);
                    if (deviceItem instanceof CustomizedWifiDeviceInfo) {
                        if (RemoteType.DEFAULT.equals(orchestrator.getOriginalRemoteType())) {
                            connectAndroidDeviceType((DeviceInfo) deviceItem);
                        } else {
                            connectSpecificDeviceType((CustomizedWifiDeviceInfo) deviceItem);
                        }
                    } else {
                        connectAndroidDeviceType((DeviceInfo) deviceItem);
                    }
                } else {
                    System.out.println("wait... ************ connecting");
                }
            }
        });
        mNoWifiErrorOverlay = root.findViewById(R.id.no_wifi_error_overlay);
        mNoDevicesErrorOverlay = root.findViewById(R.id.no_devices_error_overlay);
        // Tapping the no-devices overlay clears the list and runs the searches again.
        mNoDevicesErrorOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartDiscovery();
                Toast.makeText(mContext, mContext.getResources().getString(R.string.refresh), Toast.LENGTH_SHORT).show();
            }
        });
        mWifiSettingsButton = root.findViewById(R.id.no_wifi_error_button);
        mWifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        mNoWifiHint = root.findViewById(R.id.no_wifi_error_hint);
        mNoDevicesHint = root.findViewById(R.id.no_devices_error_hint);
        mNoDevicesStatus = root.findViewById(R.id.no_devices_error_status);

        // TEXT CANNOT FIND DEVICE
        textCannotFindDevice = root.findViewById(R.id.text_cannot_find_device);
        // VESTEL_TYPES get a waiting message and no click handler, so the manual IP dialog is
        // offered only to other types; this check reads getRemoteType, while the connect code
        // reads getOriginalRemoteType.
        if (VESTEL_TYPES.contains(orchestrator.getRemoteType())) {
            textCannotFindDevice.setText(mContext.getResources().getString(R.string.please_wait_searching_devices));
        } else {
            // One dialog is built per view and shown again on each tap, so its input field keeps
            // what was typed the last time.
            final AlertDialog manuallyConnectDialog = getManuallyConnectDialog();
            textCannotFindDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manuallyConnectDialog.show();
                    manuallyConnectDialog.setCancelable(false);
                }
            });
        }

        textGotoAtvGuide = root.findViewById(R.id.text_goto_atv_instructions);
        textGotoAtvGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orchestrator.getNavigation().navigate(R.id.nav_atv_instructions);
            }
        });

        return root;
    }

    /**
     * Switches the active type to DEFAULT before handing the entry to mListener, whose remote then
     * handles it.
     */
    private void connectAndroidDeviceType(DeviceInfo deviceInfo) {
        orchestrator.setRemoteType(RemoteType.DEFAULT.getValue());
        mListener.onDeviceSelected(deviceInfo);
    }

    /**
     * Builds the manual IP dialog from dialog_manually_connect; it cannot be dismissed by back or
     * an outside touch, only by its two buttons.
     */
    private AlertDialog getManuallyConnectDialog() {
        Activity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View manuallyConnectView = inflater.inflate(R.layout.dialog_manually_connect, null);
        final EditText edittext = manuallyConnectView.findViewById(R.id.row_manually_input_edit_text);
        final Button btnConnectManually = manuallyConnectView.findViewById(R.id.connect_manually);
        final Button cancelManuallyDialog = manuallyConnectView.findViewById(R.id.cancel_dialog);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setCancelable(false);

        builder.setView(manuallyConnectView);
        final AlertDialog manuallyConnectDialog = builder.create();
        btnConnectManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userInput = String.valueOf(edittext.getText());
                // The dialog closes before the connect starts; getView() supplies the anchor for
                // the Snackbar messages that follow.
                manuallyConnectDialog.cancel();
                connectManuallyAndUpdateLayout(userInput, "(Added manually)", getView());
            }
        });
        cancelManuallyDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manuallyConnectDialog.cancel();
            }
        });
        builder.setCancelable(false);
        builder.setView(manuallyConnectView);
        return manuallyConnectDialog;
    }

    /**
     * Builds a non-cancelable dialog whose report button opens an email chooser and whose other
     * button only closes it.
     */
    private AlertDialog getConnectionErrorDialog() {
        Activity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View errDialogView = inflater.inflate(R.layout.dialog_connection_error, null);
        final Button btnReportErr = errDialogView.findViewById(R.id.report_connection_err);
        final Button cancelErrDialog = errDialogView.findViewById(R.id.cancel_err_dialog);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setCancelable(false);

        builder.setView(errDialogView);
        final AlertDialog errorDialog = builder.create();
        btnReportErr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String emailSubject = getString(R.string.app_name) + " - " + getString(R.string.app_email_subject_connection_err);
                String emailMessage = "Error with: " + getString(R.string.app_name);

                Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                selectorIntent.setData(Uri.parse("mailto:"));

                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);
                // The SENDTO selector with a bare mailto: URI limits the chooser to email apps,
                // while the ACTION_SEND intent carries the recipient, subject and text.
                emailIntent.setSelector(selectorIntent);
                startActivity(Intent.createChooser(emailIntent, "Send email..."));

                errorDialog.cancel();
            }
        });

        cancelErrDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.cancel();
            }
        });

        builder.setCancelable(false);
        builder.setView(errDialogView);
        return errorDialog;
    }

    /**
     * Validates the typed IP, shows a Snackbar either way, and after ERROR_DELAY (250 ms) connects
     * on the main thread. For original type DEFAULT, or no original type, the input becomes a
     * CustomizedWifiDeviceInfo labelled with deviceName and goes to mListener; for any other type,
     * fetchServiceLocationManually runs first and connectToRemoteAddress follows with no list
     * entry.
     */
    private void connectManuallyAndUpdateLayout(String input, String deviceName, View view) {
        final boolean isInputEmpty = "".equals(input);
        final boolean isNotValidIP = !Utils.isValidIPAddress(input);

        // Either check failing, as with an empty string or text such as abc, rejects the input
        // with the invalid-address Snackbar and no connect.
        if (isInputEmpty | isNotValidIP) {
            Snackbar.make(view, view.getResources().getString(R.string.invalid_ip_address), Snackbar.LENGTH_LONG)
                    .setAction("No action", null).show();
            return;
        } else {
            Snackbar.make(view, view.getResources().getString(R.string.please_wait_trying_to_connect), Snackbar.LENGTH_SHORT)
                    .setAction("No action", null).show();
        }

        // Connect after a short delay
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                // DEFAULT is the fallback when no original type is set.
                String selectedRemoteType = RemoteType.DEFAULT.getValue();
                RemoteType originalType = orchestrator.getOriginalRemoteType();
                if (originalType != null) {
                    selectedRemoteType = originalType.getValue();
                }

                if (!RemoteType.DEFAULT.getValue().equals(selectedRemoteType)) {
                    // The connect, which reads manuallyXmlData, runs once the fetch has ended.
                    fetchServiceLocationManually(input, new Runnable() {
                        public void run() {
                            connectToRemoteAddress(input, deviceName, null);
                        }
                    });
                } else {
                    CustomizedWifiDeviceInfo androidBasedDeviceInfo = new CustomizedWifiDeviceInfo(input, deviceName);
                    mListener.onDeviceSelected(androidBasedDeviceInfo);
                }
            }
        }, ERROR_DELAY);
    }

    /**
     * Only Hisense gets this fixed description URL on port 38400. Failures are printed and leave
     * manuallyXmlData empty. andThen, if any, runs on the main thread once the fetch has ended, or
     * at once for other types.
     */
    private void fetchServiceLocationManually(String ip, Runnable andThen) {
        if (RemoteType.HISENSE.equals(orchestrator.getOriginalRemoteType())) {
            final String serviceLocation = "http://" + ip + ":38400/MediaServer/rendererdevicedesc.xml";
            // The fetch does network I/O and so runs on its own thread; manuallyXmlData is written
            // there and read on the main thread only after andThen has been posted.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Cleared first so that a failed fetch does not leave an earlier device's
                    // description behind.
                    manuallyXmlData = "";
                    try {
                        manuallyXmlData = Utils.getXml(new URL(serviceLocation));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (andThen != null) {
                        mHandler.post(andThen);
                    }
                }
            }).start();
        } else if (andThen != null) {
            andThen.run();
        }
    }

    /**
     * Validates the IP of a tapped entry before connecting; an empty or invalid IP only brings up
     * the invalid-address Snackbar.
     */
    private void connectSpecificDeviceType(CustomizedWifiDeviceInfo androidBasedDeviceInfo) {
        View view = getView();
        String ip = androidBasedDeviceInfo.getIp();
        boolean isInputEmpty = "".equals(ip);
        boolean isNotValidIP = !Utils.isValidIPAddress(ip);
        if (isNotValidIP | isInputEmpty) {
            Snackbar.make(view, view.getResources().getString(R.string.invalid_ip_address), Snackbar.LENGTH_LONG)
                    .setAction("No action", null).show();
        } else {
            connectToRemoteAddressByDevice(androidBasedDeviceInfo);
        }
    }

    /**
     * Passes the entry along with its IP and label so its discovery data can reach the remote.
     */
    private void connectToRemoteAddressByDevice(CustomizedWifiDeviceInfo androidBasedDeviceInfo) {
        String ip = androidBasedDeviceInfo.getIp();
        String deviceName = androidBasedDeviceInfo.getName().toString();
        connectToRemoteAddress(ip, deviceName, androidBasedDeviceInfo);
    }

    /**
     * Builds the remote for the original type, installs it in the orchestrator before connecting,
     * and copies any discovery data the type can use. The casts rely on Utils.getRemoteControl
     * returning a VestelRemote for VESTEL_TYPES, an MqttRemote for HISENSE and a ConnectSDKRemote
     * for LG. androidBasedDeviceInfo is null for manual input, so then only the manually fetched
     * description can be applied.
     */
    private void connectToRemoteAddress(String ip, String deviceName, CustomizedWifiDeviceInfo androidBasedDeviceInfo) {
        View view = getView();
        Activity activity = (Activity) mContext;

        RemoteType type = orchestrator.getOriginalRemoteType();
        IRemoteControl remoteControlByType = Utils.getRemoteControl(type);
        remoteControlByType.setDeviceName(deviceName);
        orchestrator.setRemoteControl(remoteControlByType);

        // A service location comes from the SSDP path and an XML plus port from the ConnectSDK
        // path; the port is set only together with the XML.
        if ((androidBasedDeviceInfo != null) && (VESTEL_TYPES.contains(type))) {
            String serviceLocation = androidBasedDeviceInfo.getServiceLocation();
            boolean isNotNullOrEmpty = (serviceLocation != null);
            if (isNotNullOrEmpty) {
                ((VestelRemote) remoteControlByType).setServiceLocation(serviceLocation);
            }
            String serviceLocationXML = androidBasedDeviceInfo.getServiceLocationXML();
            boolean isServiceLocationXMLValid = (serviceLocationXML != null);
            if (isServiceLocationXMLValid) {
                ((VestelRemote) remoteControlByType).setPort(androidBasedDeviceInfo.getVestelPort());
                ((VestelRemote) remoteControlByType).setServiceLocationXML(serviceLocationXML);
            }
        }

        // The first remote for these types is not a VestelRemote, so the Vestel data is kept in
        // fields for the fallback made at CONNECTION_RETRIES failures.
        if ((androidBasedDeviceInfo != null) && (VESTEL_TYPES_AS_SECONDARY.contains(type))) {
            tempDeviceServiceLocation = androidBasedDeviceInfo.getServiceLocation();
            tempDeviceServiceLocationXML = androidBasedDeviceInfo.getServiceLocationXML();
            tempVestelPort = androidBasedDeviceInfo.getVestelPort();
        }
        // Once filled, the manually fetched Hisense description takes precedence over the one
        // carried by the list entry. manuallyXmlData holds the last fetch's description.
        if (!("".equals(manuallyXmlData)) && (RemoteType.HISENSE.equals(type))) {
            ((MqttRemote) remoteControlByType).setServiceLocationXml(manuallyXmlData);
        } else if ((androidBasedDeviceInfo != null) && (RemoteType.HISENSE.equals(type))) {
            String serviceLocation = androidBasedDeviceInfo.getServiceLocationXML();
            if (serviceLocation != null) {
                ((MqttRemote) remoteControlByType).setServiceLocationXml(serviceLocation);
            }
        }
        // Only entries created from a ConnectSDK device carry one to hand to the ConnectSDKRemote.
        if ((androidBasedDeviceInfo != null) && (RemoteType.LG.equals(type))) {
            if (androidBasedDeviceInfo.isConnectSDKDevice()) {
                ((ConnectSDKRemote) remoteControlByType).setDevice(androidBasedDeviceInfo.getConnectSDKDevice());
            }
        }
        // The callback is built before connect, so connectionIsReset is already cleared when the
        // first failure can arrive.
        ICallback onConnectFinish = getOnConnectFinishCallback(ip, view, activity, remoteControlByType);

        remoteControlByType.connect(ip, mContext, onConnectFinish);
    }

    /**
     * Returns the callback that drives one connection session. remoteTypeOriginal is captured now,
     * so fallbacks that switch the type to DEFAULT change neither the fallback chain nor the type
     * that a reset restores. The Snackbar is made against view once and reused for attempt counts
     * and the final error.
     */
    private ICallback getOnConnectFinishCallback(String ip, View view, Activity activity, IRemoteControl remoteControl) {
        RemoteType remoteTypeOriginal = orchestrator.getOriginalRemoteType();
        connectionIsReset = false;
        return new ICallback() {
            Snackbar snackbar = Snackbar.make(view, "", Snackbar.LENGTH_LONG)
                    .setAction("No action", null);

            @Override
            public void onSuccess() {
                // The destination is read when success arrives, and runOnUiThread keeps the
                // navigate call on the UI thread whatever thread reports success.
                NavController navigation = orchestrator.getNavigation();
                NavDestination navDestination = navigation.getCurrentDestination();
                if (snackbar != null) {
                    if (snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Screens reached from the remote or touchpad return there, pairing goes
                        // on to the remote, and any other destination goes to remote selection; a
                        // navigate that throws, as NavController does for an action not valid from
                        // the current destination, falls back to nav_choose_remote.
                        if (navDestination != null) {
                            try {
                                int id = navDestination.getId();
                                if (id == R.id.action_nav_remote_to_nav_connect) {
                                    navigation.navigate(R.id.action_nav_connect_to_nav_remote);
                                } else if (id == R.id.nav_connect_from_nav_remote) {
                                    navigation.navigate(R.id.action_nav_connect_to_nav_remote);
                                } else if (id == R.id.nav_connect_from_nav_touchpad) {
                                    navigation.navigate(R.id.action_nav_connect_to_nav_touchpad);
                                } else if (id == R.id.nav_remote) {
                                    navigation.navigate(R.id.nav_remote);
                                } else if (id == R.id.nav_pairing) {
                                    navigation.navigate(R.id.action_nav_pairing_to_nav_remote);
                                } else {
                                    navigation.navigate(R.id.action_nav_connect_to_choose_remote);
                                }
                            } catch (Exception ex) {
                                navigation.navigate(R.id.nav_choose_remote);
                            }
                        }
                    }
                });
            }

            // A failure on the pairing screen always goes to recoverFromPairingFailure. Otherwise,
            // by the original remoteControl's count with CONNECTION_RETRIES at 5: below 5 the same
            // remote retries, except that TOSHIBA tries FireTVRemote at 4; at 5 TOSHIBA tries
            // MqttRemote, ROKU_TYPES_AS_SECONDARY RokuRemote, VESTEL_TYPES_AS_SECONDARY
            // VestelRemote and every other type the Android-based remote; at 6 those three groups
            // go Android-based; any other count resets. Every fallback reports to this same
            // callback, so the original remote's count keeps choosing the step.
            @Override
            public void onFailure() {
                // A session that has been reset ignores any further failure reported to it.
                if (connectionIsReset) {
                    return;
                }
                NavController navigation = orchestrator.getNavigation();
                NavDestination navDestination = navigation.getCurrentDestination();
                if (navDestination != null && navDestination.getId() == R.id.nav_pairing) {
                    recoverFromPairingFailure();
                } else if (remoteControl.getConnectionRetries() < CONNECTION_RETRIES) {
                    if (RemoteType.TOSHIBA.equals(remoteTypeOriginal) && remoteControl.getConnectionRetries() == (CONNECTION_RETRIES - 1)) {
                        fallbackFireTVConnectionRetry();
                    } else {
                        retryConnection();
                    }
                } else if (remoteControl.getConnectionRetries() == CONNECTION_RETRIES) {
                    if (RemoteType.TOSHIBA.equals(remoteTypeOriginal)) {
                        fallbackMqttConnectionRetry();
                    } else if (ROKU_TYPES_AS_SECONDARY.contains(remoteTypeOriginal)) {
                        fallbackRokuConnectionRetry();
                    } else if (VESTEL_TYPES_AS_SECONDARY.contains(remoteTypeOriginal)) {
                        fallbackVestelConnectionRetry();
                    } else {
                        fallbackAndroidBasedConnectionRetry();
                    }
                } else if (remoteControl.getConnectionRetries() == (CONNECTION_RETRIES + 1)
                        && (RemoteType.TOSHIBA.equals(remoteTypeOriginal)
                        || ROKU_TYPES_AS_SECONDARY.contains(remoteTypeOriginal)
                        || VESTEL_TYPES_AS_SECONDARY.contains(remoteTypeOriginal))) {
                    fallbackAndroidBasedConnectionRetry();
                } else {
                    Log.i("TAG", "reached max connection retries");
                    resetConnectionSettings();
                }
            }

            // Ends the session: both remotes' counts are cleared, the original type and the
            // default remote are restored, and list taps are accepted again before the error is
            // shown.
            private void resetConnectionSettings() {
                connectionIsReset = true;
                remoteControl.resetConnectionRetries();
                orchestrator.setRemoteType(remoteTypeOriginal.getValue());
                defaultRemoteControl.resetConnectionRetries();
                orchestrator.setRemoteControl(defaultRemoteControl);
                Context retryContext = (mContext == null) ? getContext() : mContext;
                isConnecting = false;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (snackbar != null) {
                            final String connectionError = retryContext.getResources().getString(R.string.something_went_wrong);
                            snackbar.setText(connectionError);
                            snackbar.show();
                            // Instructions come from the first entry of getAppRemotes(), so that
                            // list must hold at least one entry; the dialog appears only when that
                            // entry has instruction text.
                            RemoteMetadata selectedRemote = orchestrator.getAppRemotes().get(0);
                            String connectionInstructionsInfo = selectedRemote.getInstructionsInfo();
                            if (connectionInstructionsInfo != null) {
                                String connectionInstructionsTitle = selectedRemote.getInstructionsTitle();
                                AlertDialog remoteInstructionsDialog = getRemoteInstructionsDialog(connectionInstructionsTitle, connectionInstructionsInfo, retryContext);
                                remoteInstructionsDialog.show();
                            }
                        }
                    }
                });
            }

            // Unlike resetConnectionSettings, this does not set connectionIsReset. isConnecting
            // is cleared when the connect screen it goes back to makes its view.
            private void recoverFromPairingFailure() {
                remoteControl.resetConnectionRetries();
                orchestrator.setRemoteType(remoteTypeOriginal.getValue());
                defaultRemoteControl.resetConnectionRetries();
                orchestrator.setRemoteControl(defaultRemoteControl);
                Context retryContext = (mContext == null) ? getContext() : mContext;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // getActivity() is null once the fragment is detached; otherwise the back
                        // press leaves the pairing screen.
                        FragmentActivity lifecycleActivity = getActivity();
                        if (lifecycleActivity != null) {
                            lifecycleActivity.onBackPressed();
                        }
                        if (snackbar != null) {
                            final String connectionError = retryContext.getResources().getString(R.string.something_went_wrong);
                            snackbar.setText(connectionError);
                            snackbar.show();
                        }
                    }
                });
            }

            // Switches to a VestelRemote at the same IP, applying only the saved values that were
            // set; its connect reports back to this callback.
            private void fallbackVestelConnectionRetry() {
                remoteControl.updateConnectionRetries();
                VestelRemote vestelRemote = (VestelRemote) Utils.getRemoteControl(RemoteType.VESTEL);
                orchestrator.setRemoteControl(vestelRemote);
                if (tempDeviceServiceLocation != null) {
                    vestelRemote.setServiceLocation(tempDeviceServiceLocation);
                }
                if (tempDeviceServiceLocationXML != null) {
                    vestelRemote.setServiceLocationXML(tempDeviceServiceLocationXML);
                }
                if (tempVestelPort != -1) {
                    vestelRemote.setPort(tempVestelPort);
                }
                vestelRemote.connect(ip, mContext, this);
            }

            // TOSHIBA's fallback at CONNECTION_RETRIES failures: the HISENSE remote, cast to
            // MqttRemote, on the same IP.
            private void fallbackMqttConnectionRetry() {
                remoteControl.updateConnectionRetries();
                MqttRemote mqttRemote = (MqttRemote) Utils.getRemoteControl(RemoteType.HISENSE);
                orchestrator.setRemoteControl(mqttRemote);
                mqttRemote.connect(ip, mContext, this);
            }

            // TOSHIBA's fallback one attempt before the limit, in place of a plain retry.
            private void fallbackFireTVConnectionRetry() {
                remoteControl.updateConnectionRetries();
                FireTVRemote firetvRemote = (FireTVRemote) Utils.getRemoteControl(RemoteType.FIRETV);
                orchestrator.setRemoteControl(firetvRemote);
                firetvRemote.connect(ip, mContext, this);
            }

            // Fallback for ROKU_TYPES_AS_SECONDARY: a RokuRemote on the same IP.
            private void fallbackRokuConnectionRetry() {
                remoteControl.updateConnectionRetries();
                RokuRemote rokuRemote = (RokuRemote) Utils.getRemoteControl(RemoteType.ROKU);
                orchestrator.setRemoteControl(rokuRemote);
                rokuRemote.connect(ip, mContext, this);
            }

            // Last fallback before a reset: a fresh AndroidBasedSmartRemote reports to this
            // callback, and an entry built from remoteControl's IP and name goes to its listener's
            // onDeviceSelected. The type, the active remote and the selection change together on
            // the UI thread.
            private void fallbackAndroidBasedConnectionRetry() {
                remoteControl.updateConnectionRetries();
                AndroidBasedSmartRemote androidBasedRemote = new AndroidBasedSmartRemote(mContext);
                androidBasedRemote.setConnectionCallback(this);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        orchestrator.setRemoteType(RemoteType.DEFAULT.getValue());
                        CustomizedWifiDeviceInfo androidBasedDeviceInfo = new CustomizedWifiDeviceInfo(remoteControl.getDeviceIp(),
                                remoteControl.getDeviceName());
                        orchestrator.setRemoteControl(androidBasedRemote);
                        androidBasedRemote.getCustomizedDeviceListListener().onDeviceSelected(androidBasedDeviceInfo);
                    }
                });
            }

            // Connects again with the same remote, then shows the attempt text with the count
            // appended; the count is read when the UI runnable runs, after
            // updateConnectionRetries.
            private void retryConnection() {
                remoteControl.updateConnectionRetries();
                Context retryContext = (mContext == null) ? getContext() : mContext;
                remoteControl.connect(ip, retryContext, this);
                final String connectionAttempt = retryContext.getResources().getString(R.string.connect_attempt);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (snackbar != null) {
                            snackbar.setText(connectionAttempt + remoteControl.getConnectionRetries());
                            snackbar.show();
                        }
                    }
                });
            }
        };
    }

    /**
     * Builds the instructions dialog; a null title or text leaves the layout's own text, and the
     * dialog closes by back, an outside touch or its neutral button.
     */
    private AlertDialog getRemoteInstructionsDialog(String instructionsTitle, String instructionsInfo, Context context) {
        Activity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        View connectionInstructionsView = inflater.inflate(R.layout.dialog_connection_instructions, null);

        TextView connectionInstructionsTitle = connectionInstructionsView.findViewById(R.id.connection_instructions_title);
        TextView connectionInstructionsInfo = connectionInstructionsView.findViewById(R.id.connection_instructions_info);

        if (instructionsTitle != null) {
            connectionInstructionsTitle.setText(instructionsTitle);
        }
        if (instructionsInfo != null) {
            connectionInstructionsInfo.setText(instructionsInfo);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setNeutralButton(context.getResources().getString(R.string.got_it), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        builder.setView(connectionInstructionsView);
        return builder.create();
    }

    /**
     * A new Discoverer is made on every start because stopDiscovery in onStop destroys and drops
     * the previous one; discover then starts the other searches.
     */
    @Override
    public void onStart() {
        super.onStart();
        mDiscoverer = new Discoverer(getActivity());
        discover();
    }

    /**
     * Registers the listener and the default device types and sets pairing level ON before
     * starting. An exception is printed and leaves the scan off, with connectSDKDiscoveryManager
     * possibly already set.
     */
    private void startConnectSDKDiscoverDevice() {
        try {
            connectSDKDiscoveryManager = DiscoveryManager.getInstance();

            connectSDKDiscoveryManager.addListener(connectSDKDiscoveryListener);
            connectSDKDiscoveryManager.registerDefaultDeviceTypes();

            connectSDKDiscoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
            connectSDKDiscoveryManager.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes the listener off before adding it back, so it is registered again after
     * stopConnectSDKDiscover removed it, and stops and restarts the shared manager between those
     * steps.
     */
    private void restartConnectSDKDiscoverDevice() {
        try {
            connectSDKDiscoveryManager.removeListener(connectSDKDiscoveryListener);
            connectSDKDiscoveryManager.stop();

            connectSDKDiscoveryManager.addListener(connectSDKDiscoveryListener);
            connectSDKDiscoveryManager.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used from onStop: the listener is removed as well as the scan stopped.
     */
    private void stopConnectSDKDiscover() {
        try {
            connectSDKDiscoveryManager.removeListener(connectSDKDiscoveryListener);
            connectSDKDiscoveryManager.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used from onPause: the scan stops but the listener stays registered.
     */
    private void pauseConnectSDKDiscover() {
        try {
            connectSDKDiscoveryManager.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs nothing while no original type is set. For a set type the ConnectSDK search always
     * runs, and the SSDP search only for types other than DEFAULT, with the type's value as the
     * text to look for in description XML.
     */
    private void discover() {
        RemoteType type = orchestrator.getOriginalRemoteType();
        if (type == null) {
            return;
        }
        String deviceToSearchFor = type.getValue();
        if (connectSDKDiscoveryManager == null) {
            startConnectSDKDiscoverDevice();
        } else {
            restartConnectSDKDiscoverDevice();
        }
        if (!(RemoteType.DEFAULT.getValue().equals(deviceToSearchFor))) {
            customDiscover(deviceToSearchFor);
        }
    }

    /**
     * Starts an SSDP search and hands each answer that has a response with headers to
     * resolveDeviceFromDiscoveredService; announcements and failures are ignored. The activity is
     * captured now and used later to get back to the UI thread.
     */
    private void customDiscover(String remoteManufacture) {
        final Activity activity = getActivity();
        // Nothing starts while the fragment has no activity.
        if (activity == null) {
            return;
        }
        // The search of an earlier call, such as onStart's before onResume's, stops first.
        if (ssdpClient != null) {
            ssdpClient.stopDiscovery();
        }
        ssdpClient = SsdpClient.create();
        final DiscoveryRequest request = SsdpRequest.builder()
                .build();
        ssdpClient.discoverServices(request, new DiscoveryListener() {
            @Override
            public void onServiceDiscovered(SsdpService service) {
                if (service != null) {
                    SsdpResponse serviceResponse = service.getOriginalResponse();
                    if (serviceResponse != null && serviceResponse.getHeaders() != null) {
                        InetAddress remoteIp = service.getRemoteIp();
                        resolveDeviceFromDiscoveredService(service, remoteIp, remoteManufacture, activity);
                    }
                }
            }

            @Override
            public void onServiceAnnouncement(SsdpServiceAnnouncement announcement) {
            }

            @Override
            public void onFailed(Exception ex) {
            }
        });
    }

    /**
     * Fetches the service's description XML from its location and keeps the device when the XML
     * names the type. remoteManufacture is lower-cased before matching, while VESTEL's value is
     * compared as it stands against the lower-cased XML. A failed fetch, including a missing or
     * malformed location, which raises MalformedURLException, leaves xmlData empty, so only the
     * SKY port probe can still add the device.
     */
    private void resolveDeviceFromDiscoveredService(SsdpService service, InetAddress remoteIp, String remoteManufacture, Activity activity) {
        FirebaseAnalytics firebaseAnalyticsInstance = orchestrator.getFirebaseAnalyticsInstance();
        String deviceIP = remoteIp.getHostAddress();
        String deviceName = service.getRemoteIp().getHostName();
        String location = service.getLocation();
        String xmlData = "";
        try {
            xmlData = Utils.getXml(new URL(location));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        // The friendlyName from the XML replaces the host name when present.
        deviceName = fetchFriendlyName(xmlData, deviceName);

        if (VESTEL_TYPES.contains(orchestrator.getOriginalRemoteType())) {
            if (xmlData.toLowerCase().contains(remoteManufacture.toLowerCase()) || xmlData.toLowerCase().contains(RemoteType.VESTEL.getValue())) {
                // The analytics event records whether the type's own name or only VESTEL's
                // matched.
                if (xmlData.toLowerCase().contains(remoteManufacture.toLowerCase())) {
                    EventsHelper.saveLogEvent(firebaseAnalyticsInstance, bundle, "init_settings_event", "type exist", "true");
                } else {
                    EventsHelper.saveLogEvent(firebaseAnalyticsInstance, bundle, "init_settings_event", "vestel exist", "true");
                }
                _xmlData = xmlData;
                // Vestel-family entries receive the description URL here, as do Vestel TVs found
                // for a secondary type. The other branch passes the XML body, which
                // addSpecificDeviceToAdapter stores the same way.
                addSpecificDeviceToAdapter(deviceIP, deviceName, remoteManufacture, activity, location);
            }
        } else if (xmlData.toLowerCase().contains(remoteManufacture.toLowerCase())) {
            _xmlData = xmlData;
            addSpecificDeviceToAdapter(deviceIP, deviceName, remoteManufacture, activity, xmlData);
        } else if (VESTEL_TYPES_AS_SECONDARY.contains(orchestrator.getOriginalRemoteType()) && xmlData.toLowerCase().contains(RemoteType.VESTEL.getValue())) {
            _xmlData = xmlData;
            EventsHelper.saveLogEvent(firebaseAnalyticsInstance, bundle, "init_settings_event", "vestel exist secondary", "true");
            addSpecificDeviceToAdapter(deviceIP, deviceName, remoteManufacture, activity, location);
        } else {
            // XML that matched nothing still keeps a SKY device if one of the SkyQRemote ports
            // answers.
            if (RemoteType.SKY.getValue().equals(remoteManufacture)) {
                int[] availablePorts = SkyQRemote.AVAILABLE_PORTS;
                addDeviceIfOpenPorts(deviceIP, deviceName, remoteManufacture, activity, availablePorts);
            }
        }
    }

    /**
     * Probes each port with its own TCP scan and a 1000 ms timeout; each open port adds the device
     * without XML, so several open ports on one host rely on the duplicate checks in
     * addSpecificDeviceToAdapter. An unresolvable address is printed and the next port tried.
     */
    private void addDeviceIfOpenPorts(final String deviceIP, final String devicename, final String remoteManufacture, final Activity activity, int[] availablePorts) {
        for (int port : availablePorts) {
            try {
                PortScan.onAddress(deviceIP).setTimeOutMillis(1000).setPort(port).setMethodTCP().doScan(new PortScan.PortListener() {
                    @Override
                    public void onResult(int portNo, boolean open) {
                        if (open) {
                            addSpecificDeviceToAdapter(deviceIP, devicename, remoteManufacture, activity);
                        }
                    }

                    @Override
                    public void onFinished(ArrayList<Integer> openPorts) {

                    }
                });
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
    }

    private void addSpecificDeviceToAdapter(String deviceIP, String devicename, String remoteManufacture, Activity activity) {
        addSpecificDeviceToAdapter(deviceIP, devicename, remoteManufacture, activity, null);
    }

    /**
     * Builds the entry labelled as capitalized type, " - ", then the name, and stores the last
     * argument as description XML for HISENSE or as service location otherwise; callers pass a
     * location URL or an XML body there. The contains check runs on the calling thread, and the
     * name-and-IP check runs again on the UI thread before the add.
     */
    private void addSpecificDeviceToAdapter(String deviceIP, String devicename, String remoteManufacture, Activity activity, final String xmlData) {
        final CustomizedWifiDeviceInfo wifiDeviceInfo = new CustomizedWifiDeviceInfo(deviceIP, Utils.capitalize(remoteManufacture) + " - " + devicename);
        if (xmlData != null) {
            if (RemoteType.HISENSE.getValue().equals(remoteManufacture)) {
                wifiDeviceInfo.setServiceLocationXML(xmlData);
            } else {
                wifiDeviceInfo.setServiceLocation(xmlData);
            }
        }
        if (!(mHubList.contains(wifiDeviceInfo))) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Names are compared case-insensitively by substring, at the same address.
                    // Existing "Sky - TV" therefore also rejects a new "Sky - TV 2" there, because
                    // the new name contains the old one.
                    if (isDeviceAlreadyDiscovered(wifiDeviceInfo)) {
                        return;
                    }
                    // Add, sort by name, refresh, then recheck the overlays so the list replaces
                    // the no-devices screen.
                    mHubAdapter.add(wifiDeviceInfo);
                    mHubAdapter.sort(mComparator);
                    mHubAdapter.notifyDataSetChanged();
                    updateErrorStates();
                    mListener.onDevicesUpdated();
                }
            });
        }
    }

    /**
     * Scans mHubList and then the adapter's items, skipping items with no name in the second pass;
     * a match in either pass is enough.
     */
    private boolean isDeviceAlreadyDiscovered(CustomizedWifiDeviceInfo wifiDeviceInfo) {
        for (DeviceInfo deviceInfo : mHubList) {
            if (isSameDevice(wifiDeviceInfo, deviceInfo)) {
                return true;
            }
        }
        for (int index = 0; index < mHubAdapter.getCount(); index++) {
            DeviceInfo deviceInfo = mHubAdapter.getItem(index);
            if (deviceInfo != null && deviceInfo.getName() != null) {
                if (isSameDevice(wifiDeviceInfo, deviceInfo)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same IP and a new name that contains the listed one, ignoring case; the listed entry's IP is
     * taken from its URI.
     */
    private boolean isSameDevice(CustomizedWifiDeviceInfo wifiDeviceInfo, DeviceInfo deviceInfo) {
        return wifiDeviceInfo.getName().toString().toLowerCase().contains(deviceInfo.getName().toString().toLowerCase())
                && Utils.getIpFromUri(deviceInfo.getUri()).equals(wifiDeviceInfo.getIp());
    }

    /**
     * Returns the first friendlyName element's text, or devicename when there is none. The pattern
     * has no DOTALL, so a value split across lines does not match, and (.*) is greedy, so two
     * elements on one line yield everything from the first opening tag to the last closing tag.
     * Example: <friendlyName>Living Room</friendlyName> gives Living Room.
     */
    private String fetchFriendlyName(String xmlData, String devicename) {
        String deviceFriendlyNameTagTxt = "<friendlyName>(.*)</friendlyName>";
        Pattern patternDeviceNameTagTxt = Pattern.compile(deviceFriendlyNameTagTxt);
        Matcher matcherDeviceNameTagTxt = patternDeviceNameTagTxt.matcher(xmlData);
        if (matcherDeviceNameTagTxt.find()) {
            return matcherDeviceNameTagTxt.group(1);
        } else {
            return devicename;
        }
    }

    /**
     * Stops every search before the base class's onStop.
     */
    @Override
    public void onStop() {
        stopDiscovery();
        super.onStop();
    }

    /**
     * Destroys and drops the Discoverer, so onStart must make a new one before restartDiscovery
     * can run again; the SSDP search stops only if one was started.
     */
    private void stopDiscovery() {
        mDiscoverer.destroy();
        mDiscoverer = null;

        if (ssdpClient != null) {
            ssdpClient.stopDiscovery();
        }
        stopConnectSDKDiscover();
    }

    /**
     * Notes the time that mConnectionChangeReceiver uses to skip broadcasts in the first
     * IGNORE_INTENT_DELAY, registers for Wifi, connectivity and Bluetooth changes, shows the list
     * without overlays, and restarts the searches, whose timer brings an overlay back after
     * ERROR_DELAY if nothing was found.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Register for connect/disconnect updates.
        mStartTime = System.currentTimeMillis();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(mConnectionChangeReceiver, filter);

        dismissErrorScreen();

        restartDiscovery();
    }

    /**
     * Pauses the searches, unregisters the receiver and drops a pending error check. All steps
     * share one try whose exceptions are swallowed, so a step that throws skips the steps after
     * it.
     */
    @Override
    public void onPause() {
        try {
            mDiscoverer.stopDiscovery();
            pauseConnectSDKDiscover();

            getActivity().unregisterReceiver(mConnectionChangeReceiver);
            mHandler.removeCallbacks(mErrorTimer);
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Empties the shared list and tells the listener before restarting; mDiscoverer must exist, so
     * callers must run this between onStart and onStop. The posted mErrorTimer checks after
     * ERROR_DELAY (250 ms), so a search that found nothing by then shows the no-devices overlay.
     */
    public void restartDiscovery() {
        mHubList.clear();
        mHubAdapter.notifyDataSetChanged();
        mListener.onDevicesUpdated();

        mDiscoverer.stopDiscovery();
        mDiscoverer.startDiscovery(mDiscoveryListener, mHandler);
        mHandler.postDelayed(mErrorTimer, ERROR_DELAY);
        discover();
    }

    /**
     * Delayed error check posted by restartDiscovery and removed in onPause.
     */
    private Runnable mErrorTimer = new Runnable() {
        @Override
        public void run() {
            updateErrorStates();
        }
    };

    /**
     * Captures no connectivity and no devices found events.
     */
    private void updateErrorStates() {
        // Nothing is updated once the fragment has left its activity.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // A missing network takes priority over an empty list; with a network, one or more entries
        // hide every overlay and none shows the no-devices screen.
        if (!NetworkHelper.canDiscover(activity)) {
            // No network to discover devices on: show the Wifi error.
            showNoWifiErrorOverlay(activity);
            mListener.onNoConnectivity();

        } else {
            if (mHubAdapter != null && mHubAdapter.getCount() > 0) {
                dismissErrorScreen();
            } else {
                showNoDevicesErrorOverlay(activity);
                mListener.onNoDevices();
            }
        }
    }

    /**
     * Set again in each onResume; its first value only matters before that.
     */
    private long mStartTime = System.currentTimeMillis();

    private final BroadcastReceiver mConnectionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: a broadcast 150 ms after registration is ignored, while one at 300 ms
            // updates the overlays.
            if ((System.currentTimeMillis() - mStartTime) > IGNORE_INTENT_DELAY) {
                updateErrorStates();
            }
        }
    };

    /**
     * Hides the list, the no-devices overlay and the cannot-find text before filling the hint and
     * the button label.
     */
    private void showNoWifiErrorOverlay(Context context) {
        if (context != null) {
            mHubListLinearLayout.setVisibility(View.GONE);
            mHubListView.setVisibility(View.GONE);
            mNoDevicesErrorOverlay.setVisibility(View.GONE);
            textCannotFindDevice.setVisibility(View.GONE);
            mNoWifiErrorOverlay.setVisibility(View.VISIBLE);

            final Resources res = context.getResources();
            // Some devices support un/pairing via Bluetooth, but the Bluetooth adapter is
            // not available or disabled => then suggest the user to enable it
            boolean suggestBluetoothOn = NetworkHelper.isBluetoothPossible(context)
                    && !NetworkHelper.isBluetoothAvailable(context);
            final String bluetoothOffHint = (suggestBluetoothOn
                    ? res.getString(R.string.searching_for_devices_bluetooth_off_hint)
                    : "");

            mNoWifiHint.setText(bluetoothOffHint);

            // If Wifi is on, then the positive button on the error screen should say
            // "Connect to a Wifi network".
            // If Wifi is off, then the positive button should say "Enable Wifi".
            final int resid = ((mWifiManager != null && mWifiManager.isWifiEnabled())
                    ? R.string.action_connect_wifi
                    : R.string.action_enable_wifi);
            mWifiSettingsButton.setText(res.getString(resid));
        }
    }

    /**
     * Texts by case: on a network with Bluetooth available, the network-and-Bluetooth status; on a
     * network without it, the network-only status with the Bluetooth-off hint; off network with
     * Bluetooth, the Bluetooth status with the Wifi-off hint; with neither, the no-Wifi overlay is
     * shown instead and the status and hint keep their earlier text.
     */
    private void showNoDevicesErrorOverlay(Context context) {
        if (context != null) {
            mHubListLinearLayout.setVisibility(View.GONE);
            mHubListView.setVisibility(View.GONE);
            mNoDevicesErrorOverlay.setVisibility(View.VISIBLE);
            textCannotFindDevice.setVisibility(View.VISIBLE);
            mNoWifiErrorOverlay.setVisibility(View.GONE);

            final Resources res = context.getResources();

            String networkName = null;
            String searchingforDevicesStatus = "";
            String hint = "";
            if (NetworkHelper.isConnectedToNetwork(context)) {
                if (NetworkHelper.isConnectedToWifi(context)) {
                    if (mWifiManager != null) {
                        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            // Clean up the SSID. It is generally of the format: "WifiSSID" where
                            // WifiSSID is the network name (encapsulated in double quotes).
                            networkName = removeDoubleQuotes(wifiInfo.getSSID());
                        }
                    }
                } else if (NetworkHelper.isConnectedToEthernet(context)) {
                    networkName = res.getString(R.string.searching_for_devices_ethernet);
                }

                // An SSID that is empty after stripping, or no SSID at all, gives the
                // unknown-network label.
                if (TextUtils.isEmpty(networkName)) {
                    networkName = res.getString(R.string.searching_for_devices_unknown_wifi);
                }

                // Some devices support un/pairing via Bluetooth, but the Bluetooth adapter is
                // available and enabled
                if (NetworkHelper.isBluetoothAvailable(context)) {
                    searchingforDevicesStatus = res.getString(
                            R.string.searching_for_devices_on_network_and_bluetooth)
                            + "\n- "
                            + res.getString(R.string.click_to_refresh)
                            + " -";
                    hint = res.getString(R.string.searching_for_devices_hint);
                } else {
                    // Device supports un/pairing, but Bluetooth is not available/enabled
                    searchingforDevicesStatus = res.getString(R.string.searching_for_devices_on_network)
                            + "\n- "
                            + res.getString(R.string.click_to_refresh)
                            + " -";
                    hint = res.getString(R.string.searching_for_devices_bluetooth_off_hint);
                }
            } else if (NetworkHelper.isBluetoothAvailable(context)) {
                searchingforDevicesStatus = res.getString(R.string.searching_for_devices_on_bluetooth);
                hint = res.getString(R.string.searching_for_devices_wifi_off_hint);
            } else {
                showNoWifiErrorOverlay(context);
                return;
            }
            mNoDevicesStatus.setText(searchingforDevicesStatus);
            mNoDevicesHint.setText(hint);
        }
    }

    /**
     * This is called when no error should be shown.
     */
    private void dismissErrorScreen() {
        mHubListLinearLayout.setVisibility(View.VISIBLE);
        mHubListView.setVisibility(View.VISIBLE);
        textCannotFindDevice.setVisibility(View.VISIBLE);
        mNoDevicesErrorOverlay.setVisibility(View.GONE);
        mNoWifiErrorOverlay.setVisibility(View.GONE);
    }

    /**
     * Strips one pair of surrounding double quotes: a quoted MyNet gives MyNet, a lone quote stays
     * as it is because the length must exceed 1, and two quotes alone give an empty string.
     */
    private static String removeDoubleQuotes(String string) {
        if (string == null) {
            return null;
        }
        final int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    /**
     * Listens to the discovery of devices.
     */
    private class HubDiscoveryListener extends Discoverer.DiscoveryListener {

        /**
         * Replaces a same-IP entry made by this code with itself, flagged as Android-based and
         * with "~" in its service name turned into "-", instead of adding the Discoverer's
         * DeviceInfo. A same-IP entry that is a plain DeviceInfo fails the cast silently and stays
         * listed.
         */
        @Override
        public void onDeviceFound(final DeviceInfo deviceInfo) {
            // Check to see if this is a device that we have not previously discovered.
            String ipAddressFromDiscovered = Utils.getIpFromUri(deviceInfo.getUri());
            CustomizedWifiDeviceInfo customAndroidDevice = null;
            for (DeviceInfo device : mHubList) {
                if (Utils.getIpFromUri(device.getUri()).equals(ipAddressFromDiscovered)) {
                    try {
                        customAndroidDevice = ((CustomizedWifiDeviceInfo) device);
                        customAndroidDevice.setConnectAndroidBasedDevice(true);
                        mHubList.remove(device);
                        mHubAdapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                    }
                    // Stopping at the first match lets the loop remove from mHubList without the
                    // iterator failing on a further step.
                    break;
                }
            }

            // The Discoverer's own object is added only when no custom entry shared its IP.
            if (!mHubList.contains(deviceInfo)) {
                if (customAndroidDevice != null) {
                    customAndroidDevice.mServiceName = customAndroidDevice.mServiceName.replace("~", "-");
                    customAndroidDevice.setConnectAndroidBasedDevice(true);
                    mHubAdapter.add(customAndroidDevice);
                } else {
                    mHubAdapter.add(deviceInfo);
                }
                mHubAdapter.sort(mComparator);
                mHubAdapter.notifyDataSetChanged();
                updateErrorStates();
                mListener.onDevicesUpdated();
            }
        }

        @Override
        public void onDeviceLost(final DeviceInfo deviceInfo) {
            // Removal uses DeviceInfo equality; nothing changes when no equal entry is listed.
            if (mHubList.remove(deviceInfo)) {
                mHubAdapter.notifyDataSetChanged();
                updateErrorStates();
                mListener.onDevicesUpdated();
            }
        }

        @Override
        public void onDiscoveryStarted() {
        }

        @Override
        public void onDiscoveryStopped() {
        }

        @Override
        public void onStartDiscoveryFailed(final int errorCode) {
        }
    }

    /**
     * Orders entries by name with the Collator of the default locale; every add is followed by a
     * sort, so the list stays ordered.
     */
    private final Comparator<DeviceInfo> mComparator = new Comparator<DeviceInfo>() {
        Collator mCollator = Collator.getInstance();

        @Override
        public int compare(DeviceInfo lhs, DeviceInfo rhs) {
            return mCollator.compare(lhs.getName(), rhs.getName());
        }
    };

    private class ConnectSDKDiscoveryListener implements DiscoveryManagerListener {

        /**
         * Skips a device whose IP is already listed by any search; otherwise the device is added.
         * For VESTEL_TYPES, VESTEL_TYPES_AS_SECONDARY and HISENSE with a DIAL service, description
         * XML naming VESTEL or the type also stores that XML and the port, which
         * connectToRemoteAddress passes on later.
         */
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            Log.i("TAG", "found device");
            for (DeviceInfo deviceInfo : mHubList) {
                String deviceIp = device.getIpAddress();
                String listedIp = Utils.getIpFromUri(deviceInfo.getUri());
                if (listedIp.equals(deviceIp)) {
                    return;
                }
            }
            CustomizedWifiDeviceInfo connectSDKDeviceInfo = new CustomizedWifiDeviceInfo(device);

            DeviceService dialDeviceService = device.getServiceByName("DIAL");

            RemoteType discoverType = orchestrator.getOriginalRemoteType();
            if ((VESTEL_TYPES.contains(discoverType) || VESTEL_TYPES_AS_SECONDARY.contains(discoverType)
                    || RemoteType.HISENSE.equals(discoverType)) && dialDeviceService != null) {
                ServiceDescription serviceDescription = dialDeviceService.getServiceDescription();
                if (serviceDescription != null) {
                    String serviceLocationXML = serviceDescription.getLocationXML();
                    boolean containsVestel = serviceLocationXML.toLowerCase().contains(RemoteType.VESTEL.getValue());
                    boolean containsSelectedType = serviceLocationXML.toLowerCase().contains(discoverType.getValue());
                    if (containsVestel || containsSelectedType) {
                        connectSDKDeviceInfo.setServiceLocationXML(serviceLocationXML);
                        connectSDKDeviceInfo.setVestelPort(serviceDescription.getPort());
                        // For HISENSE a fetch of the fixed description URL also starts, with no
                        // continuation; its result waits in manuallyXmlData for the next connect.
                        if (RemoteType.HISENSE.equals(orchestrator.getOriginalRemoteType())) {
                            fetchServiceLocationManually(device.getIpAddress(), null);
                        }
                        FirebaseAnalytics firebaseAnalyticsInstance = orchestrator.getFirebaseAnalyticsInstance();
                        Bundle bundle = new Bundle();

                        // This check is case-sensitive, unlike the match above, so XML that names
                        // the type only in another case is logged as vestel exist2.
                        if (serviceLocationXML.contains(discoverType.getValue())) {
                            EventsHelper.saveLogEvent(firebaseAnalyticsInstance, bundle, "init_settings_event", "type exist2", "true");
                        } else {
                            EventsHelper.saveLogEvent(firebaseAnalyticsInstance, bundle, "init_settings_event", "vestel exist2", "true");
                        }
                    }
                }
            }
            mHubAdapter.add(connectSDKDeviceInfo);
            mHubAdapter.sort(mComparator);
            mHubAdapter.notifyDataSetChanged();
            updateErrorStates();
            mListener.onDevicesUpdated();
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            Log.i("TAG", "found onDeviceUpdated");
            // Only refreshes; the listed entry is not rebuilt from the updated device.
            mHubAdapter.notifyDataSetChanged();
            mListener.onDevicesUpdated();
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            Log.i("TAG", "found onDeviceRemoved");

            // A new wrapper is removed only when CustomizedWifiDeviceInfo.equals matches it with
            // the listed entry; unlike onDeviceLost, the overlays are not rechecked.
            CustomizedWifiDeviceInfo connectSDKDeviceInfo = new CustomizedWifiDeviceInfo(device);
            if (mHubList.remove(connectSDKDeviceInfo)) {
                mHubAdapter.notifyDataSetChanged();
                mListener.onDevicesUpdated();
            }
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            // A discovery failure is only logged.
            Log.i("TAG", "found onDeviceRemoved");
        }
    }
}
