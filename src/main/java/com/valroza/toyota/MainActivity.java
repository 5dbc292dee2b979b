/*
 * Hosts the main screen. It loads user settings into unit and engine fields, applies the chosen
 * language, wires the navigation drawer, builds the connection, device, account and payment
 * dialogs, and starts a background licence check. A connect request goes through connectByType,
 * which checks runtime permissions, selects a backend mode on the ConnectionListener and shows the
 * matching address or device dialog; connectToDevice opens a link and saves the mode and address
 * for auto-connect on the next start. Commands are written only while connectionState is 4. The
 * connection is torn down on a double back press and on destroy, and the USB grant receiver is
 * registered only between onResume and onPause.
 */
package com.valroza.toyota;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import app.dialog.ItemBinding;
import app.dialog.EventReceiver;

import talretix.ConnectionListener;
import talretix.PortConfig;

import app.ui.ConfigDialogFragment;
import app.ui.ServerRequestTask;
import app.ui.SelectionFragment;
import app.ui.NameValuePair;
import app.ui.ConfigEntry;
import app.ui.ConnectionHandler;
import app.ui.DrawerToggle;
import app.ui.ConnectionModeFragment;
import app.ui.ActivityCallbacks;
import app.ui.UsbDeviceSelectFragment;
import app.ui.PaymentDialogFragment;
import app.ui.DialogClickHandler;
import app.ui.SummaryFragment;
import app.ui.DeviceSelectionDialog;
import app.ui.ConnectionTypeDialogFragment;
import app.ui.MainCallbacks;
import app.ui.TaskRunnable;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Each MainCallbacks built in the constructor and in onCreate takes this activity and its own
 * number from 0 to 13.
 */
public class MainActivity extends AppCompatActivity
        implements ActivityCallbacks
{
    /**
     * Static, so the value outlives any one instance; it holds a language code, or "default" until
     * applyLocale replaces that with systemLanguage.
     */
    public static String currentLanguage;

    /**
     * Created in onCreate if absent, and again by setOfflineMode; applyEcuUnits dereferences it,
     * so it must be non-null there.
     */
    public ECU ecu;
    public DeviceSelectionDialog btDeviceDialog;
    public ConfigDialogFragment networkDialog;
    public UsbDeviceSelectFragment usbDialog;
    public ConnectionModeFragment ecuDialog;
    public ConnectionModeFragment donationDialog;
    public ConnectionModeFragment reducedFunctionalityDialog;
    public ConfigDialogFragment newAccountDialog;
    public ConnectionTypeDialogFragment selectionDialog;
    public SelectionFragment deviceListDialog;
    public SelectionFragment paymentDialog;
    public PaymentDialogFragment notificationQueue;
    /**
     * Null until onCreate inflates the layout, and showSnackbar returns quietly before then; its
     * root and drawerLayout are both the inflated DrawerLayout.
     */
    public ItemBinding snackbarHost;
    /**
     * Registered in onResume and unregistered in onPause, so it is live only while the activity is
     * in the foreground.
     */
    public EventReceiver usbPermissionReceiver;
    public ConnectionListener connectionManager;
    public String systemLanguage;
    /**
     * Language last applied by applyLocale; it is compared with currentLanguage to decide whether
     * the drawer adapter needs rebuilding.
     */
    public String appliedLanguage;
    public ArrayList ecuList;
    /**
     * Only the value 4 makes isEcuConnected true; nothing in this class assigns it.
     */
    public int connectionState;

    /**
     * Null until onCreate looks it up, which is why loadSettings and applyLocale test it first.
     */
    public NavigationDrawerFragment navigationDrawer;
    public int selectedDeviceType;
    public final ActivityResultLauncher wifiPermissionLauncher;
    public final ActivityResultLauncher bluetoothPermissionLauncher;
    public final ActivityResultLauncher bluetoothEnableLauncher;
    public SharedPreferences preferences;
    public CharSequence actionTitle;
    public int mode = 0;

    public String deviceAddress;
    public int selectedCategory = 0;
    public int selectedEcu = 0;
    public ArrayList deviceItems;
    public int licenseState;
    public String savedEmail;
    public String androidId;
    public String licenseKey;
    public boolean autoConnectEnabled = false;
    /**
     * Set by sendCommand to the resultId of the last command written; -1 until the first one.
     */
    public int pendingCommandId = -1;
    public int lastCommandId = -1;
    public String pendingAddress = null;
    public boolean antialiasEnabled = true;
    public boolean bicubicEnabled = false;
    public boolean smoothEnabled = false;
    /**
     * These defaults are overwritten by loadSettings; maxrpm is stored in thousands, so a stored
     * "7" gives 7000.
     */
    public int maxRpm = 8000;
    public int redZoneRpm = 6400;
    public boolean overheatAlarmEnabled = true;
    public int fuelConsumptionType = 0;
    /**
     * loadSettings maps "actual" to 1, "estimated" to 0 and "both" to 2, which is also the default
     * here.
     */
    public int fuelConsumptionAverage = 2;
    public int engineDisplacement;
    public int cylinderCount;
    public double injectionsPerRevolution;
    public double injectorPerformance;
    public double loadCoefficient;
    public double volumetricEfficiency;
    public double stoichiometricFactor;
    /**
     * Each unit field holds the index of the matching entry in its resource array, from 0 up, and
     * reaches the ECU through applyEcuUnits.
     */
    public int temperatureUnit;
    public int distanceUnit;
    public int speedUnit;
    public int torqueUnit;
    public int volumeUnit;
    public int fuelEconomyUnit;
    /**
     * connectByType sets 1 for Bluetooth, 2 for network and 3 for USB; onCreate resets it to 0,
     * and connectToDevice saves it under connectionmode.
     */
    public int connectionMode;
    public String accountEmail;
    /** Licence re-checks still to run while waiting for a payment; negative once they are spent. */
    public volatile int unitSelection;
    public boolean quickConnect;

    // =========================================================
    // Static initializer
    // =========================================================
    static
    {
        // Runs once when the class initializes, before any instance exists; if the library cannot
        // be loaded, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("OBDII");
    }

    // =========================================================
    // Fields
    // =========================================================
    public Thread workerThread = null;
    /**
     * Bound to the main looper, so messages posted to it are handled on the UI thread; it is
     * handed to the connection listener and the licence task.
     */
    public final ConnectionHandler uiHandler = new ConnectionHandler(Looper.getMainLooper(), this);
    public boolean ecuOffline = false;
    /**
     * Fixed table of 21 ids in ascending order.
     */
    public static final int[] ecuIdList = {
            0x64, 0x6E, 0x78, 0x82,
            0x8C, 0x96, 0xA0, 0xAA,
            0xB4, 0xC8, 0xDC, 0xE6,
            0x12C, 0x190, 0x1A4, 0x1AE,
            0x1F4, 0x258, 0x2BC, 0x2D0,
            0x2DA
    };
    /**
     * Starts at 0, so the first back press always falls outside the 2000 ms window.
     */
    public volatile long lastBackPressTime;

    // =========================================================
    // Constructor
    // =========================================================
    public MainActivity() {
        // Registered at construction because registerForActivityResult must be called before the
        // activity is started; callbacks 0, 1 and 2 receive the single permission result, the
        // permission map and the activity result.
        wifiPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new MainCallbacks(this, 0));
        bluetoothPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                new MainCallbacks(this, 1));

        bluetoothEnableLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new MainCallbacks(this, 2));
    }

    // =========================================================
    // URL construction
    // =========================================================
    public static String buildUrl(String baseUrl, ArrayList pairs) {
        // Joins pairs as name=value after a '?' with '&' between them, each part in its string
        // form as given: base with pairs (a,1),(b,2) gives base?a=1&b=2. An empty list returns
        // baseUrl unchanged, and every element must be a NameValuePair or the cast throws.
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        if (!pairs.isEmpty()) {
            sb.append('?');
            for (int i = 0; i < pairs.size(); i++) {
                if (i > 0) sb.append('&');
                sb.append(((NameValuePair)pairs.get(i)).name);
                sb.append('=');
                sb.append(((NameValuePair)pairs.get(i)).value);
            }
        }
        return sb.toString();
    }

    public final void showSnackbar(String message, int duration) {
        // Copied to a local so the null check and the later use see the same binding.
        ItemBinding binding = snackbarHost;
        if (binding == null) return;
        DrawerLayout parent = (DrawerLayout) binding.root;
        ViewGroup context = null;
        View candidate = parent;
        // Walk up to a CoordinatorLayout or the content frame, remembering the last FrameLayout as fallback
        while (true) {
            // A CoordinatorLayout ends the walk at once, and so does a FrameLayout that is the
            // window's content view. Any other FrameLayout is kept and then replaced by the next
            // one found higher up, so without a CoordinatorLayout the outermost FrameLayout wins.
            if (candidate instanceof CoordinatorLayout) {
                context = (ViewGroup) candidate;
                break;
            }
            if (candidate instanceof FrameLayout) {
                if (candidate.getId() == android.R.id.content) {
                    context = (ViewGroup) candidate;
                    break;
                }
                context = (ViewGroup) candidate;
            }
            if (candidate != null) {
                ViewParent vp = candidate.getParent();
                candidate = (vp instanceof View) ? (View) vp : null;
            }
            // The chain ends where a parent is not a View, as at the view root.
            if (candidate == null) {
                break;
            }
        }
        // Reached only when neither a CoordinatorLayout nor any FrameLayout was on the chain.
        if (context == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        Snackbar.make(context, message, duration).show();
    }

    /** The same message under the name the ECU finder screen calls it by. */
    public final void showToast(String message, int duration) {
        showSnackbar(message, duration);
    }


    // =========================================================
    // Settings loading and unit configuration
    // =========================================================
    public final void loadSettings() {
        // Runs from onCreate and again when the settings screen returns. Each value is read with a
        // default, and a numeric string that fails to parse falls back to a fixed value in its
        // catch.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is added when keep_screen_on is true or not yet stored.
        if (preferences.getBoolean("keep_screen_on", true)) {
            getWindow().addFlags(128);
        }
        // Turned off on the settings screen, the flag goes on return too.
        else getWindow().clearFlags(128);
        String fcType = preferences.getString("fuel_consumption_type", "maf");
        int index = -1;
        // An unknown string leaves index at -1, matches no case, and keeps the previous
        // fuelConsumptionType; "load", for example, stores 2.
        index = switch (fcType) {
            case "maf" -> 0;
            case "map" -> 1;
            case "load" -> 2;
            case "injector" -> 3;
            default -> index;
        }; switch (index) { case 0 -> fuelConsumptionType = 0; case 1 -> fuelConsumptionType = 1; case 2 -> fuelConsumptionType = 2; case 3 -> fuelConsumptionType = 3; }
        String fcAvg = preferences.getString("fuel_consumption_average", "both");
        int avgIndex = -1;
        // This mapping is not positional: "actual" stores 1 and "estimated" stores 0. An unknown
        // string keeps the previous value.
        avgIndex = switch (fcAvg) {
            case "actual" -> 0;
            case "estimated" -> 1;
            case "both" -> 2;
            default -> avgIndex;
        }; switch (avgIndex) { case 0 -> fuelConsumptionAverage = 1; case 1 -> fuelConsumptionAverage = 0; case 2 -> fuelConsumptionAverage = 2; }

        preferences.getString("mTurnOffBluetooth", "auto");

        preferences.getString("bluetooth_connection_mode", "insecure_sp");

        antialiasEnabled = preferences.getBoolean("antialias", true);
        bicubicEnabled = preferences.getBoolean("bicubic", false);
        smoothEnabled = preferences.getBoolean("smooth", false);

        try {
            // The preference is in thousands: "8" gives 8000 and "9" gives 9000.
            maxRpm = Integer.parseInt(preferences.getString("maxrpm", "8")) * 1000;
        } catch (Exception e) {
            maxRpm = 8000;
        }

        try {
            redZoneRpm = Integer.parseInt(preferences.getString("redzone", "6400"));
        } catch (Exception e) {
            redZoneRpm = 11000;
        }

        overheatAlarmEnabled = preferences.getBoolean("overheatalarm", true);

        try {
            engineDisplacement = Integer.parseInt(preferences.getString("engine_displacement", "1500"));
        } catch (Exception e) {
            engineDisplacement = 1500;
        }

        try {
            cylinderCount = Integer.parseInt(preferences.getString("cylinders_count", "4"));
        } catch (Exception e) {
            cylinderCount = 4;
        }

        try {
            // Parsed as a float and widened to double. The stored default "0" is replaced by 0.5
            // just below, so a preference that was never set ends as 0.5.
            injectionsPerRevolution = Float.parseFloat(preferences.getString("injection_per_revolution", "0"));
        } catch (Exception e) {
            injectionsPerRevolution = 1.0;
        }
        if (injectionsPerRevolution == 0.0) {
            injectionsPerRevolution = 0.5;
        }

        try {
            injectorPerformance = Float.parseFloat(preferences.getString("injector_performance", "268"));
        } catch (Exception e) {
            injectorPerformance = 134.23f;
        }

        try {
            loadCoefficient = Float.parseFloat(preferences.getString("load_coef", "1"));
        } catch (Exception e) {
            loadCoefficient = 1.0;
        }

        try {
            volumetricEfficiency = Float.parseFloat(preferences.getString("volumetric_efficiency", "95"));
        } catch (Exception e) {
            volumetricEfficiency = 95.0;
        }

        try {
            stoichiometricFactor = Float.parseFloat(preferences.getString("stoichiometric_factor", "14.7"));
        } catch (Exception e) {
            stoichiometricFactor = 14.7f;
        }

        try {
            // getInt throws ClassCastException when the key holds another type; the catch resets
            // the value to 0.
            selectedCategory = preferences.getInt("selected_category", 0);
        } catch (Exception e) {
            selectedCategory = 0;
        }

        try {
            selectedEcu = preferences.getInt("selected_ecu", 0);
        } catch (Exception e) {
            selectedEcu = 0;
        }

        // Each unit preference is compared with the entry values of its resource array, whose
        // first entry is the default; a string matching no entry leaves the field unchanged.
        // Volume compares three entries and fuel economy four, so those arrays need at least that
        // many.
        String[] tempUnits = getResources().getStringArray(R.array.entryvalues_temperature_units);
        String tempUnit = preferences.getString("temperature_unit", tempUnits[0]);
        if (tempUnit.equals(tempUnits[0])) temperatureUnit = 0;
        else if (tempUnit.equals(tempUnits[1])) temperatureUnit = 1;

        String[] distUnits = getResources().getStringArray(R.array.entryvalues_distance_units);
        String distUnit = preferences.getString("distance_unit", distUnits[0]);
        if (distUnit.equals(distUnits[0])) distanceUnit = 0;
        else if (distUnit.equals(distUnits[1])) distanceUnit = 1;

        String[] speedUnits = getResources().getStringArray(R.array.entryvalues_speed_units);
        String speedUnit = preferences.getString("speed_unit", speedUnits[0]);
        if (speedUnit.equals(speedUnits[0])) this.speedUnit = 0;
        else if (speedUnit.equals(speedUnits[1])) this.speedUnit = 1;

        String[] torqueUnits = getResources().getStringArray(R.array.entryvalues_torque_units);
        String torqueUnit = preferences.getString("torque_unit", torqueUnits[0]);
        if (torqueUnit.equals(torqueUnits[0])) this.torqueUnit = 0;
        else if (torqueUnit.equals(torqueUnits[1])) this.torqueUnit = 1;

        String[] volumeUnits = getResources().getStringArray(R.array.entryvalues_volume_units);
        String volumeUnit = preferences.getString("volume_unit", volumeUnits[0]);
        if (volumeUnit.equals(volumeUnits[0])) this.volumeUnit = 0;
        else if (volumeUnit.equals(volumeUnits[1])) this.volumeUnit = 1;
        else if (volumeUnit.equals(volumeUnits[2])) this.volumeUnit = 2;

        String[] fuelUnits = getResources().getStringArray(R.array.entryvalues_fuel_economy_units);
        String fuelUnit = preferences.getString("fuel_economy_unit", fuelUnits[0]);
        if (fuelUnit.equals(fuelUnits[0])) this.fuelEconomyUnit = 0;
        else if (fuelUnit.equals(fuelUnits[1])) this.fuelEconomyUnit = 1;
        else if (fuelUnit.equals(fuelUnits[2])) this.fuelEconomyUnit = 2;
        else if (fuelUnit.equals(fuelUnits[3])) this.fuelEconomyUnit = 3;

        // On the first call from onCreate, ecu is still null; onCreate applies the units itself
        // once it has created ecu.
        if (ecu != null) {
            applyEcuUnits();
        }

        // Read before applyLocale, which swaps "default" for the system language.
        currentLanguage = preferences.getString("lang", "default");

        applyLocale();

        FragmentManager mgr = getSupportFragmentManager();

        // Each settings load puts a new SummaryFragment in the container, and the drawer then
        // selects its first item to match.
        FragmentTransaction tx = mgr.beginTransaction();
        tx.replace(R.id.container, new SummaryFragment());
        tx.commit();

        if (navigationDrawer != null) {
            // Null on the call from onCreate, which runs before the drawer is looked up.
            navigationDrawer.selectItem(0);
        }
    }

    // =========================================================
    // Locale handling
    // =========================================================
    public final void applyLocale() {
        // This overwrites currentLanguage, so a later call no longer sees "default"; loadSettings
        // reads the preference again first.
        if (currentLanguage.equals("default")) {
            currentLanguage = systemLanguage;
        }

        // Locale.setDefault also changes Locale.getDefault(), which connectByType uses to format
        // the Bluetooth error text.
        Locale locale = new Locale(currentLanguage);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.setLocale(locale);

        Resources res = getBaseContext().getResources();
        // updateConfiguration rewrites the base context's resources in place, so strings fetched
        // afterwards come in the chosen language.
        res.updateConfiguration(config, res.getDisplayMetrics());

        // The adapter is rebuilt only when the language really changed and the drawer exists;
        // appliedLanguage is updated either way, so both calls made in onCreate before the lookup
        // skip the rebuild.
        if (!currentLanguage.equals(appliedLanguage) && navigationDrawer != null) {
            navigationDrawer.setUpAdapter();
        }
        appliedLanguage = currentLanguage;
    }

    // =========================================================
    // Back button handling
    // =========================================================
    @Override
    public final void onBackPressed() {
        // A second press within 2000 ms exits: presses at t and t+1500 quit, while presses at t
        // and t+2500 show the prompt again. The timestamp is updated on both branches, so every
        // press starts a new window.
        if (lastBackPressTime + 2000L > System.currentTimeMillis()) {
            if (workerThread != null) {
                workerThread.interrupt();
                workerThread = null;
            }
            // Same connection teardown as onDestroy: the handler is detached, the backend may be
            // disabled, retryCount is set one past maxRetries, the backend is cancelled and mode
            // returns to 0.
            ConnectionListener listener = connectionManager;
            listener.handler = null;
            if (listener.mode == 1 && listener.retryEnabled && !listener.bluetoothEnabled) {
                listener.backend.disable();
            }
            listener.retryCount = listener.maxRetries + 1;
            listener.backend.cancel();
            listener.mode = 0;
            ecu.done();
            finish();
        } else {
            String msg = getString(R.string.Press_again_for_exit);
            showSnackbar(msg, 0);
        }
        lastBackPressTime = System.currentTimeMillis();
    }

    // =========================================================
    // Activity lifecycle
    // =========================================================
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // No fragment is restored: the dialogs hold their callbacks, and this builds them and the Summary anew.
        super.onCreate(null);
        PackageManager pm = getPackageManager();
        try {
            // Read from the system package's resources, so "default" in the lang preference
            // resolves to the device language; on a failed lookup it is empty.
            systemLanguage = pm.getResourcesForApplication("android")
                    .getConfiguration()
                    .locale
                    .getLanguage();
        } catch (PackageManager.NameNotFoundException e) {
            systemLanguage = "";
        }

        // Empty, so the first applyLocale always sees a change in language.
        appliedLanguage = "";
        // Runs before setContentView and before ecu, connectionManager and the drawer exist, which
        // is why loadSettings guards ecu and navigationDrawer.
        loadSettings();
        applyLocale();

        View root = getLayoutInflater().inflate(R.layout.activity_main, null, false);
        int containerId = R.id.container;
        // The container must exist in the inflated layout; otherwise the NullPointerException
        // names the resource that was not found.
        FrameLayout container = (FrameLayout) com.google.android.material.timepicker.a_2.a0(root, containerId);
        if (container == null) {
            String resName = root.getResources().getResourceName(containerId);
            throw new NullPointerException("Missing required view with ID: ".concat(resName));
        }

        DrawerLayout drawerLayout = (DrawerLayout) root;
        // The DrawerLayout serves as both root and drawerLayout of the binding, and showSnackbar
        // starts its walk from root.
        snackbarHost = new ItemBinding(drawerLayout, container, drawerLayout);

        setContentView(drawerLayout);

        // Looked up through the framework FragmentManager, not the support one used for the
        // dialogs.
        navigationDrawer = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        actionTitle = getTitle();

        // Set up the navigation drawer
        NavigationDrawerFragment drawer = navigationDrawer;
        DrawerLayout drawerView = (DrawerLayout) snackbarHost.drawerLayout;
        // The drawer fragment is wired here: its drawer view and layout, a shadow drawable on the
        // start edge, the home-as-up button and a DrawerToggle as the drawer listener.
        drawer.drawerView = drawer.getActivity().findViewById(R.id.navigation_drawer);
        drawer.drawerLayout = drawerView;
        Context drawerContext = drawerView.getContext();
        Drawable shadow = ContextCompat.getDrawable(drawerContext, 2131230863);
        drawerView.setDrawerShadow(shadow, GravityCompat.START);

        ActionBar scanHost = ((AppCompatActivity) drawer.getActivity()).getSupportActionBar();
        scanHost.setDisplayHomeAsUpEnabled(true);

        drawer.drawerPresenter = new DrawerToggle(drawer, drawer.getActivity(), drawer.drawerLayout);
        // The drawer opens by itself only when userLearnedDrawer and fromSavedState are both
        // false.
        if (!drawer.userLearnedDrawer && !drawer.fromSavedState) {
            drawer.drawerLayout.openDrawer(drawer.drawerView);
        }
        drawer.drawerLayout.post(new TaskRunnable(8, drawer));
        drawer.drawerLayout.setDrawerListener(drawer.drawerPresenter);

        // Built only after settings load and given uiHandler; onBackPressed and onDestroy
        // dereference it, so both depend on onCreate having run.
        connectionManager = new ConnectionListener(this, uiHandler);

        connectionMode = 0;
        // Units are applied here because loadSettings skipped them while ecu was null.
        if (ecu == null) {
            ecu = new ECU();
        }
        applyEcuUnits();
        ecu.selectECU(0, -1);

        ecuList = new ArrayList<ECU>();

        // These three saved values decide auto-connect at the end of onCreate; the local
        // connectionMode shadows the field of the same name.
        boolean autoConnect = preferences.getBoolean("autoconnect", true);
        String savedAddress = preferences.getString("deviceaddress", "");
        int connectionMode = preferences.getInt("connectionmode", -1);

        Resources resources = getResources();
        android.util.DisplayMetrics metrics = resources.getDisplayMetrics();
        com.google.android.material.timepicker.a_2.I = metrics;

        FragmentManager fm2 = getSupportFragmentManager();
        FragmentTransaction tx2 = fm2.beginTransaction();
        // Replaces the SummaryFragment committed earlier by loadSettings with another new one.
        tx2.replace(R.id.container, new SummaryFragment());
        tx2.commit();

        deviceItems = new ArrayList<ConfigEntry>();

        // Each dialog is built once with its own MainCallbacks number; with the three launchers,
        // every number from 0 to 13 is used exactly once.
        selectionDialog = new ConnectionTypeDialogFragment(new MainCallbacks(this, 3));
        btDeviceDialog = new DeviceSelectionDialog(new MainCallbacks(this, 5));
        ecuDialog = new ConnectionModeFragment(0, new MainCallbacks(this, 6));
        networkDialog = new ConfigDialogFragment(new MainCallbacks(this, 7));
        usbDialog = new UsbDeviceSelectFragment(new MainCallbacks(this, 8));
        reducedFunctionalityDialog = new ConnectionModeFragment(2, new MainCallbacks(this, 9));
        newAccountDialog = new ConfigDialogFragment(1, new MainCallbacks(this, 10));
        donationDialog = new ConnectionModeFragment(1, new MainCallbacks(this, 11));
        deviceListDialog = new SelectionFragment(new MainCallbacks(this, 12));
        paymentDialog = new SelectionFragment(new MainCallbacks(this, 13), 0);

        ArrayList paymentOptions = new ArrayList<ConfigEntry>();
        // The payment dialog lists two fixed entries, tagged "PC" and "AC".
        paymentOptions.add(new ConfigEntry(getString(R.string.yoou_money_wallet), getString(R.string.yoo_money_summary), "PC"));
        paymentOptions.add(new ConfigEntry(getString(R.string.credit_card), getString(R.string.credit_card_summary), "AC"));

        paymentDialog.items = paymentOptions;
        notificationQueue = new PaymentDialogFragment(new MainCallbacks(this, 4));

        // Registered later in onResume, which always follows onCreate.
        usbPermissionReceiver = new EventReceiver(2,this);

        // The Android ID, the stored licence key and the email go to ECU.setLicenseData before the
        // status is read.
        androidId = Settings.Secure.getString(getContentResolver(), "android_id");
        licenseKey = preferences.getString("license_key", "");
        accountEmail = preferences.getString("email", "");

        ECU.setLicenseData(accountEmail, androidId, "LICENSE_SECRET_PLACEHOLDER", licenseKey);

        licenseState = 0;
        // With status 0, an email containing "@" sets licenseState to 1 and starts the background
        // check; without one, the reduced functionality dialog is shown. Any other status leaves
        // licenseState at 0.
        if (ECU.getLicenseStatus() == 0) {
            if (accountEmail.contains("@")) {
                licenseState = 1;
                checkLicense();
            } else {
                reducedFunctionalityDialog.show(getSupportFragmentManager(), "Reduced functionality dialog");
            }
        }

        // Auto-connect needs the autoconnect preference (default true), a saved mode other than -1
        // and a non-empty saved address. After selectMode it repeats connectToDevice's steps but
        // does not rewrite the saved preferences.
        if (autoConnect && connectionMode != -1 && !savedAddress.isEmpty()) {
            connectionManager.selectMode(connectionMode);
            ConnectionListener listener = connectionManager;
            listener.retryCount = 1;
            listener.deviceAddress = savedAddress;
            if (listener.mode != 1 && listener.retryEnabled && !listener.bluetoothEnabled) {
                listener.backend.disable();
            }
            listener.backend.connect(savedAddress);
            // Kept in the fields as a manual connection keeps them, for the USB grant reconnect.
            deviceAddress = savedAddress;
            this.connectionMode = connectionMode;
        }
    }

    // =========================================================
    // Options menu
    // =========================================================
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The global menu and title are shown only while the drawer is closed; a drawerLayout that
        // is still null counts as closed.
        boolean drawerOpen = navigationDrawer.drawerLayout != null
                && navigationDrawer.drawerLayout.isDrawerOpen(navigationDrawer.drawerView);
        if (!drawerOpen) {
            getMenuInflater().inflate(R.menu.global, menu);
            ActionBar host = getSupportActionBar();
            Objects.requireNonNull(host);
            // The title is shown, then set to the current screen's title.
            host.setDisplayShowTitleEnabled(true);
            CharSequence title = actionTitle;
            host.setTitle(title);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        // Also runs after a double back press, so the teardown is repeated on the same listener.
        super.onDestroy();
        ConnectionListener listener = connectionManager;
        listener.handler = null;
        if (listener.mode == 1 && listener.retryEnabled && !listener.bluetoothEnabled) {
            listener.backend.disable();
        }
        listener.retryCount = listener.maxRetries + 1;
        listener.backend.cancel();
        listener.mode = 0;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Settings open with request code 1, and onActivityResult reloads settings for that code
        // whatever the result code.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }
        if (id == R.id.action_connect) {
            selectionDialog.show(getSupportFragmentManager(), "Connection select dialog");
            return true;
        }
        if (id == R.id.action_new_account) {
            ConfigDialogFragment dialog = newAccountDialog;
            // The dialog is pre-filled with the current account email.
            dialog.text = accountEmail;
            dialog.show(getSupportFragmentManager(), "New account dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // =========================================================
    // License check
    // =========================================================
    public final void checkLicense() {
        // The licence request runs off the UI thread in a ServerRequestTask with code 0 and
        // uiHandler; each call starts a new thread.
        Thread thread = new Thread(new ServerRequestTask(
                this,
                uiHandler,
                0
        ));
        thread.start();
    }

    // =========================================================
    // Connection management
    // =========================================================
    public final void connectToDevice(String address) {
        // retryCount is set to 1 and the target address is recorded before connect; the backend is
        // disabled first when mode is not 1, retries are enabled and Bluetooth is off.
        ConnectionListener listener = connectionManager;
        listener.retryCount = 1;
        listener.deviceAddress = address;
        if (listener.mode != 1 && listener.retryEnabled && !listener.bluetoothEnabled) {
            listener.backend.disable();
        }
        listener.backend.connect(address);
        // What gets saved is the connectionMode and deviceAddress fields, not the address
        // argument; onCreate reads these keys back for auto-connect.
        preferences.edit().putInt("connectionmode", connectionMode).apply();
        preferences.edit().putString("deviceaddress", deviceAddress).apply();
    }

    public final boolean isEcuConnected() {
        // Only state 4 counts as connected, and sendCommand writes nothing otherwise.
        return connectionState == 4;
    }

    public final void setActionTitle(int position) {
        // position indexes R.array.actions, and a position past its end throws
        // ArrayIndexOutOfBoundsException; onCreateOptionsMenu puts this title on the action bar.
        actionTitle = getResources().getStringArray(R.array.actions)[position];
    }

    public final void connectByType(String type) {
        // An unknown type leaves branch at -1, and nothing happens. "WIFIPERM" shares the network
        // branch but skips the location check, because that check also requires the type to be
        // "WIFI".
        int branch = -1;
        switch (type) {
            case "BT":
                branch = 1;
                break;
            case "USB":
                branch = 2;
                break;
            case "WIFI":
                branch = 3;
                break;
            case "WIFIPERM":
                branch = 0;
                break;
        }
        switch (branch) {
            case 0:
            case 3:
                // On API 26 and later without fine location, the rationale dialog or the
                // permission launcher runs instead of a connection.
                if (Build.VERSION.SDK_INT >= 26
                        && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0
                        && type.equals("WIFI")) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.location_permission_title);
                        builder.setMessage(R.string.location_permission_message_wifi);
                        builder.setPositiveButton(android.R.string.ok, new DialogClickHandler(1,this));
                        builder.show();
                    } else {
                        wifiPermissionLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
                    }
                } else {
                    // A nonzero selectMode result for network shows nothing.
                    connectionMode = 2;
                    if (connectionManager.selectMode(2) == 0) {
                        networkDialog.show(getSupportFragmentManager(), "Network address select dialog");
                    }
                }
                break;
            case 1:
                // From API 31 both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted; if either
                // is missing, both are requested and the method returns.
                if (Build.VERSION.SDK_INT >= 31) {
                    boolean granted = true;
                    if (Build.VERSION.SDK_INT >= 31) {
                        int connectPerm = ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT");
                        int scanPerm = ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN");
                        if (connectPerm != 0 || scanPerm != 0) {
                            granted = false;
                        }
                    }
                    if (!granted) {
                        String[] perms = {
                                "android.permission.BLUETOOTH_CONNECT",
                                "android.permission.BLUETOOTH_SCAN"
                        };
                        bluetoothPermissionLauncher.launch(perms);
                        return;
                    }
                }
                connectionMode = 1;
                int result = connectionManager.selectMode(1);
                String msg;
                // Result 2 shows the not-available message, and 5 asks the user to enable
                // Bluetooth and returns without one. Any other nonzero value is formatted in the
                // default locale, so 3 gives the error text, then ". ", the code text, ": 3".
                if (result != 0) {
                    if (result == 2) {
                        msg = getString(R.string.bluetooth_is_not_available);
                    } else if (result == 5) {
                        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                        bluetoothEnableLauncher.launch(intent);
                        return;
                    } else {
                        Object[] args = {
                                getString(R.string.bluetooth_error),
                                getString(R.string.code),
                                Integer.valueOf(result)
                        };
                        msg = String.format(Locale.getDefault(), "%s. %s: %d", args);
                    }
                    showSnackbar(msg, 0);
                    return;
                }
                DeviceSelectionDialog btDlg = btDeviceDialog;
                // Both device lists are cleared and refilled from the backend on each call, so the
                // dialog shows only the current scan.
                ArrayList ports = connectionManager.backend.listDevices();
                ArrayList items = btDlg.allDevices;
                items.clear();
                ArrayList filtered = btDlg.compatibleDevices;
                filtered.clear();

                // Devices of class 7936 are also listed separately
                for (Object p : ports) {
                    items.add((PortConfig) p);
                    PortConfig port = (PortConfig) p;
                    if (port.deviceClass == 7936) {
                        filtered.add(port);
                    }
                }
                btDeviceDialog.show(getSupportFragmentManager(), "Device select dialog");
                break;
            case 2:
                connectionMode = 3;
                result = connectionManager.selectMode(3);
                if (result == 0) {
                    UsbDeviceSelectFragment usbDlg = usbDialog;
                    // devices gets a new list rather than being cleared, and each port is copied
                    // into a new PortConfig before the USB dialog receives it.
                    ArrayList ports2 = connectionManager.backend.listDevices();
                    usbDlg.devices = new ArrayList();
                    for (Object p2 : ports2) {
                        PortConfig orig = (PortConfig) p2;
                        usbDlg.devices.add(new PortConfig(orig.name, orig.address, orig.deviceClass, orig.kind));
                    }
                    usbDialog.show(getSupportFragmentManager(), "USB device select dialog");
                } else {
                    // Any nonzero USB result is reported as no compatible device, without the
                    // code.
                    msg = getString(R.string.compatible_usb_devices_is_not_detected);
                    showSnackbar(msg, 0);
                }
                break;
        }
    }

    public final void sendCommand(String command, int resultId) {
        if (!isEcuConnected()) {
            // Worker threads send too; the notice is shown on the UI thread, which owns the views.
            runOnUiThread(() -> showSnackbar(getString(R.string.not_connected), 0));
            return;
        }
        // The resultId is recorded before the write. A command "ABC" goes out as four bytes, the
        // last a carriage return, encoded in the platform default charset.
        pendingCommandId = resultId;
        byte[] bytes = (command + "\r").getBytes();
        connectionManager.backend.write(bytes);
    }

    public final void setOfflineMode(boolean enabled) {
        // The ECU list is emptied on either switch. Turning offline mode off also makes sure an
        // ECU exists and has the current units; turning it on leaves ecu as it is.
        ecuOffline = enabled;
        if (ecuList != null) {
            ecuList.clear();
        }
        if (!enabled) {
            if (ecu == null) {
                ecu = new ECU();
            }
            applyEcuUnits();
        }
    }

    public final void applyEcuUnits() {
        // ecu must be non-null here; the units come from the last loadSettings.
        ecu.setTemperatureUnits(temperatureUnit);
        ecu.setDistanceUnits(distanceUnit);
        ecu.setSpeedUnits(speedUnit);
        ecu.setTorqueUnits(torqueUnit);
        ecu.setVolumeUnits(volumeUnit);
        ecu.setFuelEconomyUnits(fuelEconomyUnit);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the settings screen opened from the menu.
        if (requestCode == 1) loadSettings();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplied so the chosen language stays in the resources after a configuration change.
        applyLocale();
    }

    @Override
    public final void onPause() {
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay balanced.
        unregisterReceiver(usbPermissionReceiver);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Only broadcasts with this action reach the USB permission receiver.
        IntentFilter filter = new IntentFilter("com.valroza.toyota.GRANT_USB");
        // From API 33 a receiver states whether other apps may reach it; the grant comes from this app.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(usbPermissionReceiver, filter);
    }


}
