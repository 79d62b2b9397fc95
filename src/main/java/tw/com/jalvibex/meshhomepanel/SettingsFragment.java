/*
 * Drives the settings screen of the mesh panel, building rows for network name, connection mode,
 * detailed settings, version and plugin, and routing their clicks to dialogs or other activities.
 * Each activity is started with its own request code and raises MainActivity.activityDepth, and
 * onActivityResult lowers the count again and finishes the work, such as unpacking an imported
 * archive or writing an export. Load and state events from the activity-scoped MainViewModel
 * arrive through LiveData observers, which read and clear static flags on MeshHomeController to
 * pick a follow-up. Much of the state it touches lives in static fields of MainActivity and
 * MeshHomeController.
 */
package tw.com.jalvibex.meshhomepanel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Objects;
import java.util.zip.ZipEntry;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.di.Injectable;
import tw.com.jalvibex.meshhomepanel.utils.FileUtils;
import tw.com.jalvibex.meshhomepanel.viewmodels.MainViewModel;
import tw.com.jalvibex.plugin.FileServerActivity;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogExportToTV;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogPPP;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.PrefSettingActivity;
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentConfirmToDo;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentName;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;
import tw.com.jalvibex.plugin.utils.Widget.tooltip.Tooltip;
import tw.com.jalvibex.plugin.utils.Widget.tooltip.TooltipUtils;

/**
 * Implements the callback interfaces of the confirm, password, export-to-TV and name dialogs. Each
 * of those dialogs is given this fragment as its target, so their results come back through
 * onConfirm, onCancel, onPasswordChecked, onExportToTvExit and onNameEntered.
 */
@SuppressLint("NonConstantResourceId")
public class SettingsFragment extends Fragment implements Injectable, DialogFragmentConfirmToDo.ConfirmListener, DialogPPP.PasswordCallback, DialogExportToTV.ExitListener, DialogFragmentName.NameListener {
    private static final String LOG_TAG = SettingsFragment.class.getSimpleName();

    @BindView(R.id.action_import_network)
    ImageView action_import_network;

    @BindView(R.id.action_export_network)
    ImageView action_export_network;

    @BindView(R.id.action_exportTo_TV)
    ImageView action_exportTo_TV;

    @BindView(R.id.action_importFrom_TV)
    ImageView action_importFrom_TV;

    @BindView(R.id.action_info_exchange_container)
    View action_info_exchange_container;

    @BindView(R.id.action_import_export_container)
    View action_import_export_container;


    /**
     * Holds the password dialog that is showing, or null. onPluginClick opens a new one only while
     * this is null, and onPasswordChecked sets it back to null once the dialog reports.
     */
    DialogPPP passwordDialog = null;
    private MainViewModel viewModel;
    private SharedPreferences preferences;
    /**
     * Set while PrefSettingActivity is open, so repeated clicks on the detail row start it only
     * once. It is cleared again when request 999 returns.
     */
    private Boolean prefSettingOpen = false;
    /**
     * Connection mode, either 0 or 1. It is read from the "PannelNameIndex" preference in
     * onCreateView, where any value above 1 falls back to 0. Mode 1 shows the Wi-Fi icon, and mode
     * 0 shows the BLE icon and lets the auto scan be stopped.
     */
    private int pannelNameIndex = 0;
    /**
     * Tells onConfirm which dialog the user confirmed. onImportNetworkClick sets filePickPending
     * and clears this flag, and onCancel clears both.
     */
    private boolean nameInputPending = false;
    private boolean filePickPending = false;
    /**
     * Server address captured just before the detail settings open. applySettings compares the
     * address against it to detect a change.
     */
    private String defaultServerAddress = "192.168.1.1";
    /**
     * Lets the tooltips in onHiddenChanged appear only the first time this fragment instance
     * becomes visible.
     */
    private boolean showHintsPending = true;
    /**
     * Must be assigned before onCreateView runs, because it is passed to ViewModelProvider there.
     */
    ViewModelProvider.Factory viewModelFactory;
    @BindView(R.id.container_network_name)
    View containerNetworkName;
    /**
     * Copies the saved preferences into MainActivity's static switches. It runs after
     * PrefSettingActivity returns RESULT_OK. Missing keys fall back to the defaults written in
     * each call, such as TTL 5 and a proxy interval of 3000.
     */
    private void applySettings() {
        MainActivity.autoNotify = preferences.getBoolean("key_autoNotify",true);
        MainActivity.operationHints = preferences.getBoolean("key_operation_hints", true);
        MainActivity.safetyReset1 = preferences.getBoolean("key_safety_reset1",false);
        MainActivity.safetyReset2 = preferences.getBoolean("key_safety_reset2",false);
        MainActivity.legacy220 = preferences.getBoolean("key_legacy220",false);
        MainActivity.safePassword = preferences.getBoolean("key_safe_password",false);
        MainActivity.healthReport = preferences.getBoolean("key_health_report",true);
        MainActivity.refreshMethod = preferences.getBoolean("key_refresh_method", true);
        MainActivity.voiceIn = preferences.getBoolean("key_voice_in", true);
        MainActivity.voiceOut = preferences.getBoolean("key_voice_out", true);

        int ttl = preferences.getInt("key_default_ttl",5);
        MainActivity.defaultTtl = ttl;
        // The TTL is pushed into a mesh network that is already loaded. When no network exists
        // yet, only MainActivity.defaultTtl holds it.
        if(ModenControlCommands.meshNetwork != null )
            ModenControlCommands.meshNetwork.setDefaultTtl(ttl);
        MainActivity.proxyIntervalSetting = preferences.getInt("key_proxy_interval", 3000);
        String serverKey = String.format("%s_remote_server", MainActivity.networkId);
        MainActivity.serverAddress.setValue(preferences.getString(serverKey,"192.168.1.1"));
        // A changed server address only takes effect after a restart in Wi-Fi mode
        if(pannelNameIndex == 1 && !Objects.equals(MainActivity.serverAddress.getValue(), defaultServerAddress)) {
            restartApp();
        }
    }


    /**
     * Exports the current network. Where the Storage Access Framework is available, the user
     * chooses a destination document named after the network, so a network named "Home" is offered
     * as "Home.stx". The write then happens under request 2011 in onActivityResult. Otherwise the
     * view model's legacy export runs directly.
     */
    private void exportNetwork() {
        String name = viewModel.getNetworkName().getName();
        if(FileUtils.isSafAvailable()) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_TITLE, name + ".stx");
            // Raised before each startActivityForResult and lowered in the matching
            // onActivityResult branch, so the count stays balanced only if every request code here
            // decrements it.
            MainActivity.activityDepth++;
            startActivityForResult(intent,2011);
        }
        else {
            viewModel.exportNetworkLegacy();
        }
    }

    /**
     * Opens the rename dialog unless the menu's last entry is the selected one. The dialog cannot
     * be cancelled, and its result arrives in onNameEntered or onNameCancel.
     */
    private void onNetworkNameClick(View v) {
        if(MeshHomeController.menuAdapter.getItemCount()-1 == MeshHomeController.menuAdapter.getSelectedIndex()) {
            return;
        }
        DialogFragment nd = DialogFragmentName.newInstance(
                0,
                R.drawable.ic_house_color,
                getString(R.string.title_input_your_home_name),
                viewModel.getNetworkName().getName(),
                getString(R.string.action_continue),
                getString(R.string.action_exit),
                true);
        nd.setCancelable(false);
        nd.setTargetFragment(this, 0);
        nd.show(getParentFragmentManager(), null);
    }

    private void onToolBarClick(View v) {
        toggleBlePannel();
    }

    /**
     * Records the current server address before opening the preference screen, so applySettings
     * can tell afterwards whether it changed.
     */
    private void onDetailSettingClick(View v) {
        if(!prefSettingOpen) {
            prefSettingOpen = true;
            MainActivity.activityDepth++;
            defaultServerAddress = MainActivity.serverAddress.getValue();
            startActivityForResult(new Intent(getActivity(), PrefSettingActivity.class),999);
        }
    }

    /**
     * Without the safePassword switch, the network is reset right away through
     * MeshHomeController.resetNetwork(false). With it, a password dialog in mode 1 is shown first,
     * and its result is handled by MeshHomeController.applyPasswordResult.
     */
    private void onPluginClick(View v) {
        if(!MainActivity.safePassword) {
            MeshHomeController.resetNetwork(false);
        }
        else {
            if(passwordDialog == null) {
                passwordDialog = DialogPPP.newInstance(R.drawable.ic_bolt, 1);
                passwordDialog.setTargetFragment(this, 0);
                passwordDialog.show(getParentFragmentManager(), null);
            }
        }
    }

    /**
     * Handles a load event. After an import it records the network's name as configName and adds
     * that name to the menu, selects it, saves it as "key_configuration_name" and backs the
     * configuration up. In every case it then switches to the network tab.
     */
    private void onNetworkLoaded(String v) {
        if(MeshHomeController.imported) {
            MeshHomeController.configName = viewModel.getNetworkName().getName();
            Log.d("DDD", "getNetworkLoadState... " + MeshHomeController.configName);
            // A result from indexOfNetwork equal to the last position is treated as "not in the
            // menu". The name is then inserted at that position, which pushes the existing last
            // entry down by one.
            if(MeshHomeController.indexOfNetwork(MeshHomeController.configName) == MeshHomeController.menuAdapter.getItemCount()-1) {
                MeshHomeController.menuAdapter.insertItem(MeshHomeController.configName, MeshHomeController.menuAdapter.getItemCount() - 1);
            }
            MeshHomeController.menuAdapter.setSelectedIndex(MeshHomeController.indexOfNetwork(MeshHomeController.configName));
            MeshHomeController.menuAdapter.notifyDataSetChanged();
            preferences.edit().putString("key_configuration_name", MeshHomeController.configName).apply();
            MeshHomeController.backupConfig();
        }
        else {
            Log.d("DDD.networkImportState", "what....?");
        }
        MainActivity.selectNetworkTab();
    }

    /**
     * Handles a state event by consuming one static flag per event, checked in this order:
     * backupRequested, imported, backupOnExit, resetPending, then configDirty. Each flag is
     * cleared in its own branch, so the next event falls through to the next pending case. Only
     * when none is set does the export summary dialog appear, with the event text placed in front
     * of the summary string.
     */
    private void onNetworkStateChanged(String v) {
        if(MeshHomeController.backupRequested) {
            MeshHomeController.backupRequested = false;
            Log.d("DDD", "backup from config ... success!");
        }
        else {
            if(MeshHomeController.imported) {
                MeshHomeController.imported = false;
                Log.d("DDD", "backup after import ... success!");
            }
            else if(MeshHomeController.backupOnExit) {
                MeshHomeController.backupOnExit = false;
                Log.d("DDD", "user changed ... success!");
            }
            else if(MeshHomeController.resetPending) {
                MeshHomeController.resetPending = false;
                Log.d("DDD", "TODO: rename and update menu..." + MeshHomeController.currentNetworkName + ", " + MeshHomeController.configName);
                // The old name's position is read before the old entry is removed, so the new name
                // takes exactly the same slot. The old backup file is then deleted, and
                // currentNetworkName is cleared.
                int index = MeshHomeController.indexOfNetwork(MeshHomeController.currentNetworkName);
                MeshHomeController.menuAdapter.removeItem(MeshHomeController.currentNetworkName);
                MeshHomeController.menuAdapter.insertItem(MeshHomeController.configName, index);
                MeshHomeController.menuAdapter.notifyDataSetChanged();
                MeshHomeController.menuAdapter.setSelectedIndex(MeshHomeController.indexOfNetwork(MeshHomeController.configName));
                preferences.edit().putString("key_configuration_name", MeshHomeController.configName).apply();
                MeshHomeController.deleteBackupFile(MeshHomeController.currentNetworkName);
                MeshHomeController.currentNetworkName = null;
                MainActivity.selectNetworkTab();
            }
            else {
                // A dirty configuration is reloaded and the event ends there. No export dialog and
                // no tab switch follow on this path.
                if(MeshHomeController.configDirty) {
                    MeshHomeController.configDirty = false;
                    MeshHomeController.loadCurrentConfig();
                    return;
                }
                DialogFragmentConfirmToDo dlg = DialogFragmentConfirmToDo.newInstance(
                        R.drawable.info,
                        getString(R.string.title_network_export),
                        v + getString(R.string.export_file_summary),
                        true, -1);
                dlg.setTargetFragment(this, 0);
                dlg.show(getParentFragmentManager(), null);
                MainActivity.selectNetworkTab();
            }
        }
    }

    /**
     * Starts FileServerActivity under request 6168. Whatever it returns, onActivityResult then
     * calls importAbc123Config.
     */
    private void onImportFromTvClick(View v) {
        Intent serverIntent = new Intent(getContext(),FileServerActivity.class);
        MainActivity.activityDepth++;
        startActivityForResult(serverIntent, 6168);

    }

    private void onExportToTvClick(View v) {
        DialogFragment dlg = DialogExportToTV.newInstance("","");
        dlg.setTargetFragment(this, 0);
        dlg.show(getParentFragmentManager(),null);
    }

    /**
     * In mode 0 the auto scan is stopped before the export starts. In mode 1 it keeps running.
     */
    private void onExportNetworkClick(View v) {
        if(pannelNameIndex != 1) {
            MainActivity.autoScan.stop();
        }
        exportNetwork();
    }
    /**
     * Asks for confirmation before importing. The flags set here make onConfirm open the file
     * picker, while onCancel drops the request.
     */
    private void onImportNetworkClick(View v) {
        nameInputPending = false;
        filePickPending = true;
        DialogFragmentConfirmToDo dlg = DialogFragmentConfirmToDo.newInstance(
                R.drawable.info,
                getString(R.string.title_network_import),
                getString(R.string.network_import_rationale),
                false, -1);
        dlg.setTargetFragment(this, 0);
        dlg.show(getParentFragmentManager(), null);
    }

    /**
     * Opens a document with ACTION_OPEN_DOCUMENT where the Storage Access Framework is available,
     * and with ACTION_GET_CONTENT otherwise. Any MIME type can be chosen, and the result comes
     * back under request 42.
     */
    private void openFilePicker() {
        Intent intent = null;
        if(FileUtils.isSafAvailable()) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        }
        else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        MainActivity.activityDepth++;
        startActivityForResult(intent,42);

    }

    /**
     * Flips the mode between 0 and 1 and restarts the app so the new mode applies. commit() is
     * used because it writes synchronously, whereas apply() writes in the background and could be
     * lost when restartApp ends the process.
     */
    @SuppressLint("ApplySharedPref")
    private void toggleBlePannel() {
        pannelNameIndex = (pannelNameIndex == 1 ? 0 : 1);
        requireContext().getSharedPreferences("User", Context.MODE_PRIVATE)
                .edit().putInt("PannelNameIndex",pannelNameIndex).commit();
        restartApp();
    }

    /**
     * Launches a fresh task for the package's launch activity and then ends the process with
     * exit(0), so no code after a call to this method runs. requireNonNull throws when the package
     * has no launch intent.
     */
    private void restartApp() {
        Intent mStartActivity = requireContext().getPackageManager().getLaunchIntentForPackage(requireContext().getPackageName());
        Objects.requireNonNull(mStartActivity);
        startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
        Runtime.getRuntime().exit(0);
    }

    /**
     * Throws IllegalArgumentException when any entry of the archive would resolve outside destDir.
     * Each entry name is joined to destDir and made canonical, and the result must equal the base
     * directory or start with the base plus a separator. For example, with destDir "/d/files", an
     * entry "a/b.json" gives "/d/files/a/b.json" and passes, while "../x" gives "/d/x" and throws.
     * The separator suffix also rejects a sibling such as "/d/files2".
     */
    private static void ensureEntriesInside(File archive, File destDir) throws IOException {
        String base = destDir.getCanonicalPath();
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        try (ZipFile zip = new ZipFile(archive)) {   // zip4j: the JDK's readers refuse the encrypted entries of a .stx
            java.util.Iterator<net.lingala.zip4j.model.FileHeader> entries = zip.getFileHeaders().iterator();
            while (entries.hasNext()) {
                String target = new File(destDir, entries.next().getFileName()).getCanonicalPath();
                if (!target.equals(base) && !target.startsWith(basePrefix)) {
                    throw new IllegalArgumentException();
                }
            }
        }
    }

    private void bindClickListeners() {
        action_export_network.setOnClickListener(this::onExportNetworkClick);
        action_import_network.setOnClickListener(this::onImportNetworkClick);
        action_importFrom_TV.setOnClickListener(this::onImportFromTvClick);
        action_exportTo_TV.setOnClickListener(this::onExportToTvClick);
        MeshHomeController.importNetworkButton = action_import_network;   // the home screen's empty-network hints click these
        MeshHomeController.importFromTvButton = action_importFrom_TV;
    }

    /**
     * Dispatches on the request code: 42 is the import file pick, 2011 the export destination, 999
     * the preference screen and 6168 the file server. Each branch first lowers activityDepth,
     * undoing the increment made when that activity was started.
     */
    @SuppressLint({"ApplySharedPref", "DefaultLocale"})
    @Override
    public void onActivityResult(int req, int result, Intent intent) {
        super.onActivityResult(req, result, intent);
        if(req == 42) {
            MainActivity.activityDepth--;
            if (result == Activity.RESULT_OK) {
                // The URI of the selected file
                if (intent != null) {
                    // The current network and the shared state are reset, and imported is set,
                    // before the file is read. onNetworkLoaded and onNetworkStateChanged use that
                    // flag to handle the import's later events.
                    viewModel.getMeshRepository().resetMeshNetwork();
                    viewModel.reloadNetwork();
                    MainActivity.resetState();
                    MeshHomeController.imported = true;
                    if(pannelNameIndex != 1) {
                        MainActivity.autoScan.stop();
                    }

                    Uri uri = intent.getData();
                    //This is the uri retrieved from file chooser
                    String name = HexCodec.getFileName(requireActivity(), uri);
                    Log.d("DDD.import", name);
                    try {
                        // The chosen file is copied to "mesh.zip" in the app's external files
                        // directory. Its entries are checked against that directory and then
                        // extracted with a fixed password. The import continues only if a regular
                        // file "mesh.json" then exists at the top of that directory.
                        String dest = requireActivity().getExternalFilesDir(null).toString();

                        byte []buffer;
                        try (InputStream in = requireActivity().getContentResolver().openInputStream(uri)) {
                            buffer = FileUtils.readAll(in, 1024 * 1024);
                        }
                        try (OutputStream outputStream = new FileOutputStream(dest + File.separator + "mesh.zip")) {
                            outputStream.write(buffer);
                        }

                        ensureEntriesInside(new File(dest + File.separator + "mesh.zip"), new File(dest));
                        ZipFile zipArchive = new ZipFile(dest + File.separator + "mesh.zip", "ZIP_PASSWORD_PLACEHOLDER".toCharArray());
                        zipArchive.extractAll(dest);
                        File jsonFile = new File(dest + File.separator + "mesh.json");
                        if(jsonFile.exists() && jsonFile.isFile()) {
                            Uri jsonUri = Uri.fromFile(jsonFile);
                            viewModel.getMeshRepository().importFromUri(dest, jsonUri);

                            File zipFile = new File(dest + File.separator + "mesh.zip");
                            if(zipFile.exists() && zipFile.isFile()) {
                                zipFile.delete();
                            }
                        } else {
                            // Without mesh.json, the copied zip is deleted and the throw sends
                            // control to the same error dialog used for read, write, zip and
                            // path-check failures.
                            jsonFile = new File(dest + File.separator + "mesh.zip");
                            if(jsonFile.exists() && jsonFile.isFile()) {
                                jsonFile.delete();
                            }
                            throw new IllegalArgumentException();
                        }
                    } catch (Exception e) {
                        DialogFragmentConfirmToDo info = DialogFragmentConfirmToDo.newInstance(
                                R.drawable.info,
                                "Import Error",
                                "IO exception occurred.",
                                true, -1);
                        info.setTargetFragment(this, 0);
                        info.show(getParentFragmentManager(), null);
                    }
                }
            } else {
                Log.e(LOG_TAG, "Error while opening file browser");
            }
        }
        else if(req == 2011) {
            MainActivity.activityDepth--;
            if(result == Activity.RESULT_OK && intent != null) {
                Uri uri = intent.getData();

                try {
                    String path = requireActivity().getExternalFilesDir(null).toString();
                    // The chosen document's output stream and the external files directory are
                    // passed to exportToStream. If the stream cannot be opened, the exception is
                    // only printed.
                    OutputStream out = requireContext().getContentResolver().openOutputStream(uri);
                    viewModel.exportToStream(path,out);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        else if(req == 999) {
            MainActivity.activityDepth--;
            prefSettingOpen = false;
            if (result == Activity.RESULT_OK) {
                applySettings();
                MainActivity.selectNetworkTab();
            }
            else if (result == 2) {
                restartApp();
            }
        }
        else if (req == 6168) {
            MainActivity.activityDepth--;
            MeshHomeController.importAbc123Config();
        }

    }

    /**
     * When nameInputPending is set, the current network is reset and given the default name from
     * resources. When filePickPending is set, that flag is cleared and the file picker opens. With
     * neither flag set, the confirmation does nothing, as after the plain export or error dialogs.
     */
    @Override
    public void onConfirm(int requestId) {
        if(nameInputPending) {
            viewModel.getMeshRepository().resetMeshNetwork();
            viewModel.reset();
            if(pannelNameIndex != 1) {
                MainActivity.autoScan.stop();
            }
            MainActivity.resetState();
            Objects.requireNonNull(viewModel.getMeshRepository()).setNetworkName(getResources().getString(R.string.mesh_network_name));
        }
        else if(filePickPending) {
            filePickPending = false;
            if(pannelNameIndex != 1) {
                MainActivity.autoScan.stop();
            }
            openFilePicker();
        }
    }

    @Override
    public void onCancel(int requestId) {
        filePickPending = false;
        nameInputPending = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNameCancel() {

    }

    /**
     * Does nothing if the name is unchanged. Otherwise it keeps the old name in
     * currentNetworkName, sets configName to the new name and sets resetPending before backing up.
     * The resetPending branch of onNetworkStateChanged later uses that pair to swap the menu entry
     * and delete the old backup.
     */
    @Override
    public void onNameEntered(String name) {
        if(!name.equals(viewModel.getNetworkName().getName())) {
            MeshHomeController.currentNetworkName = viewModel.getNetworkName().getName();
            viewModel.getNetworkName().setName(name);
            MeshHomeController.configName = name;
            MeshHomeController.resetPending = true;
            MeshHomeController.backupConfig();
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife must bind before any bound view is used. The view model is scoped to the
        // activity, so other fragments of that activity get the same instance and its LiveData.
        View root = inflater.inflate(R.layout.fragment_settings, null);
        ButterKnife.bind(this, root);
        viewModel = new ViewModelProvider(requireActivity(), viewModelFactory).get(MainViewModel.class);
        preferences = requireContext().getSharedPreferences("User", Context.MODE_PRIVATE);
        MeshHomeController.importNetworkButton = action_import_network;
        MeshHomeController.importFromTvButton = action_importFrom_TV;
        bindClickListeners();
        ((ImageView)containerNetworkName.findViewById(R.id.image)).setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.ic_house_color));
        TextView name = containerNetworkName.findViewById(R.id.title);
        name.setText(requireActivity().getResources().getString(R.string.network_name_new_01));
        name.setVisibility(View.GONE);
        ImageView image = containerNetworkName.findViewById(R.id.image);
        View textContainer = containerNetworkName.findViewById(R.id.text_container);
        TextView textName = containerNetworkName.findViewById(R.id.text);
        ImageView arrow = containerNetworkName.findViewById(R.id.img_indicator);
        arrow.setVisibility(View.VISIBLE);
        textContainer.setVisibility(View.VISIBLE);
        textName.setTextColor(getResources().getColor(R.color.milkwhite));
        containerNetworkName.setOnClickListener(this::onNetworkNameClick);
        View toolBar = root.findViewById(R.id.connect_tool_bar);

        ImageView toolBarImage = toolBar.findViewById(R.id.image);
        TextView toolBarTitle = toolBar.findViewById(R.id.title);
        toolBar.setClickable(true);
        toolBar.setOnClickListener(this::onToolBarClick);
        String []list = getResources().getStringArray(R.array.pannelNameList);
        String msg;
        int img;
        // A stored mode above 1 is treated as 0. Mode 1 highlights the second name in the
        // pannelNameList array and mode 0 highlights the first. For example, with the items "BLE"
        // and "Wi-Fi", mode 1 shows "BLE/" in grey and "Wi-Fi" in yellow-green.
        pannelNameIndex = preferences.getInt("PannelNameIndex", 0);
        if(pannelNameIndex > 1) pannelNameIndex = 0;
        if(pannelNameIndex == 1) {
            msg = "<font color=#768692>%s/</font><font color=#D0DF00>%s</font>&emsp;&emsp;&emsp";
            img = R.drawable.ic_wifi_24_grey;
        }
        else {
            msg = "<font color=#D0DF00>%s</font><font color=#768692>/%s</font>&emsp;&emsp;&emsp";
            img = R.drawable.ic_ble_24_grey;
        }
        toolBarImage.setImageResource(img);
        toolBarTitle.setText(Html.fromHtml(String.format(msg,list[0],list[1])));
        View detailSetting = root.findViewById(R.id.detail_setting);
        detailSetting.setClickable(true);
        ((ImageView)detailSetting.findViewById(R.id.image)).setImageResource(R.drawable.ic_settings_nordic_gray_24dp);
        ((TextView)detailSetting.findViewById(R.id.title)).setText(getResources().getString(R.string.title_detailed_setting));
        detailSetting.setOnClickListener(this::onDetailSettingClick);

        View containerVersion = root.findViewById(R.id.container_version);
        containerVersion.setClickable(true);
        containerVersion.findViewById(R.id.image).setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.ic_oob_lock_outline));
        ((TextView)containerVersion.findViewById(R.id.title)).setText(R.string.summary_version);
        textContainer = containerVersion.findViewById(R.id.text_container);
        TextView version = containerVersion.findViewById(R.id.text);
        textContainer.setVisibility(View.VISIBLE);
        version.setText("4.0.1");
        version.setTextColor(getResources().getColor(R.color.lightGrey));
        // Shows the password dialog in mode 2 on every click on the version row.
        containerVersion.setOnClickListener(v-> {
            passwordDialog = DialogPPP.newInstance(R.drawable.ic_oob_lock_outline, 2);
            passwordDialog.setTargetFragment(this, 0);
            passwordDialog.show(getParentFragmentManager(), null);
        });
        View pluginContainer = root.findViewById(R.id.container_plugin);
        pluginContainer.setClickable(true);
        pluginContainer.findViewById(R.id.image).setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bolt));
        TextView tv = pluginContainer.findViewById(R.id.title);
        String text = requireActivity().getResources().getString(R.string.plugin_app_name);
        tv.setText(text);
        tv.setTextColor(getResources().getColor(R.color.nordicGrass));
        // In mode 1 the plugin row is drawn in grey and gets no click listener, so onPluginClick
        // can only run in mode 0.
        if(pannelNameIndex == 1) {
            tv.setTextColor(getResources().getColor(R.color.bulbNordicMediumGray));
            pluginContainer.findViewById(R.id.image).setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bolt_grey));
        }
        else {
            pluginContainer.setOnClickListener(this::onPluginClick);
        }
        // The observers are tied to the activity's lifecycle, not the fragment's view lifecycle,
        // so they remain registered as long as the activity is alive.
        viewModel.getNetworkName().observe(requireActivity(), s -> {
            if(s != null)
                textName.setText(s.getName());
        });
        viewModel.getNetworkLoaded().observe(requireActivity(), this::onNetworkLoaded);
        viewModel.getNetworkState().observe(requireActivity(), this::onNetworkStateChanged);

        return root;
    }

    @Override
    public void onHiddenChanged(boolean hide) {
    if(!hide) {
        Log.d("DDD","onHidden...");
        if(!showHintsPending)
            return;
        showHintsPending = false;
        if(!MainActivity.operationHints) return;
        Tooltip.Builder importExportHint = new Tooltip.Builder(requireContext());
        importExportHint.anchorView(action_import_export_container);
        importExportHint.text(R.string.main_import_export_hints_text);
        importExportHint.backgroundColor(ContextCompat.getColor(requireContext(),R.color.magenta));
        importExportHint.arrowColor(ContextCompat.getColor(requireContext(),R.color.magenta));
        importExportHint.textColor(ContextCompat.getColor(requireContext(),R.color.white));
        importExportHint.gravity(Gravity.BOTTOM);
        importExportHint.margin(TooltipUtils.dpToPx(60.0F));
        importExportHint.modal(false);
        importExportHint.build().show();

        Tooltip.Builder exchangeHint = new Tooltip.Builder(requireContext());
        exchangeHint.anchorView(action_info_exchange_container);
        exchangeHint.text(R.string.main_transfer_receive_hints_text);
        exchangeHint.gravity(Gravity.BOTTOM);
        exchangeHint.backgroundColor(ContextCompat.getColor(requireContext(), R.color.darkgreen));
        exchangeHint.arrowColor(ContextCompat.getColor(requireContext(), R.color.darkgreen));
        exchangeHint.textColor(ContextCompat.getColor(requireContext(), R.color.white));
        exchangeHint.build().show();
    }
        super.onHiddenChanged(hide);
    }

    /**
     * Only request 2023 is handled. A toast warns when the first permission is denied, and an
     * empty result array, which means the request was interrupted, shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2023:
                if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastHelper.show(getString(R.string.ext_storage_permission_denied), ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
                }
        }
    }

    @Override
    public void onExportToTvExit() {
        MainActivity.selectNetworkTab();
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onPasswordChecked(int keyCode, boolean failed) {
        this.passwordDialog = null;
        MeshHomeController.applyPasswordResult(keyCode, failed);
    }
}
