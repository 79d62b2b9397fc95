/*
 * Runs a firmware over-the-air update dialog in two modes. In point-to-point mode the user picks a
 * firmware file and a device, and the dialog connects over BLE and streams chunks itself. In mesh
 * mode it loads bundled firmware for a target group or node, then either sends through the mesh
 * connection or hands the file path to a listener. The factory methods set static fields that
 * every later step reads, so a factory must run before the dialog is created. Status bytes
 * arriving through LiveData drive the transfer: a 0x03 reply checks role and version and sends
 * chunk 0, each 0x01 reply names the next chunk, and 0x02 ends the update. Every firmware file
 * carries a 10-byte trailer holding an STX tag, role, flags and an Adler-32 checksum, which is
 * checked before use.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.zip.Adler32;

import no.nordicsemi.android.ble.ConnectRequest;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.meshhomepanel.utils.FileUtils;
import tw.com.jalvibex.plugin.ModenConfig.ModenConfigActivity;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.utils.MyScanner.DeviceListActivity;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

@SuppressLint("NonConstantResourceId")
public class DialogOTA extends BaseDialogFragment {

    /**
     * Callback for the dialog's owner. In mesh mode the target fragment receives it; in
     * point-to-point mode only the cancel path casts the host activity to it.
     */
    public interface OtaListener {
        /**
         * Called only in mesh mode when updateMode is not 8, handing over the target role and the
         * bundled asset path instead of transferring in the dialog.
         */
        void onFirmwareSelected(int role, String path);

        void onDialogCancel();
    }

    // 全域變數與欄位
    private static final String TAG = DialogOTA.class.getSimpleName();

    /**
     * Value 8 selects the in-dialog chunk transfer and shows the force checkbox; other values
     * delegate to the listener. It is static like the fields below, so the most recent factory
     * call sets it for every instance.
     */
    private static int updateMode;
    /**
     * Role given by newTargetInstance and passed back through onFirmwareSelected; newInstance sets
     * it to -1.
     */
    private static int role;
    @SuppressLint("StaticFieldLeak")
    private static MeshGroup deviceTarget;
    @SuppressLint("StaticFieldLeak")
    private static NodeDisplayState proxyTarget;
    /**
     * True from newInstance and false from newTargetInstance. It selects the BLE manager or the
     * mesh connection, which activity counter is adjusted, and which observers are registered.
     */
    private static boolean isP2p;
    /**
     * Address returned by the device list and read by connectRunnable; it is set to "" before each
     * device-list result is read, so a stale address is never reused.
     */
    private String deviceAddress;

    /**
     * Whole firmware file including the 10-byte trailer; loadFirmwareInfo strips the trailer
     * before handing the payload on.
     */
    private byte[] firmwareBytes;
    /**
     * Asset path of bundled firmware, such as ota/role_005.bin for role 5; it is the path given to
     * the listener.
     */
    private String firmwarePath = "";

    /**
     * Display names indexed by the role byte from the trailer or from a device reply.
     */
    private String[] roleNames;

    // UI 組件（Butter Knife 綁定）
    @BindView(R.id.ota_log)
    public TextView logView;
    /**
     * Bound to the same view id as elapsedTime; onCreateDialog also assigns it from elapsedTime,
     * just as logView is assigned from ota_log.
     */
    @BindView(R.id.elapsedTime)
    public TextView elapsedView;

    /**
     * Created only by setupWaitingAnimation in point-to-point mode, so showWaitingAnimation and
     * stopWaitingAnimation must run only in that mode.
     */
    private loading.drawable.SpinnerDrawable waitingDrawable;
    private View dialogView;

    @BindView(R.id.elapsedTime)
    TextView elapsedTime;

    @BindView(R.id.cancelBtn)
    TextView cancelBtn;

    @BindView(R.id.edtFile)
    EditText edtFile;

    @BindView(R.id.titleImage)
    ImageView titleImage;

    @BindView(R.id.titleName)
    TextView titleName;

    @BindView(R.id.okBtn)
    public TextView okBtn;

    @BindView(R.id.ota_log)
    TextView ota_log;

    @BindView(R.id.edtVersion)
    TextView edtVersion;

    @BindView(R.id.action_ota_force)
    CheckBox action_ota_force;

    @BindView(R.id.image_waiting_view)
    ImageView image_waiting_view;

    // 程序同步與狀態追蹤變數
    private final Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper()));

    /**
     * Set once a picked file passes all checks, so the device-list result keeps that file instead
     * of loading bundled firmware for the reported role.
     */
    private boolean firmwareLoaded;
    /**
     * Last packet written to the device, either a version query or a chunk.
     */
    private byte[] pendingPacket;
    /**
     * True once the link to the target is usable. It guards the start requests and makes the ready
     * handlers react only to the first false-to-true change.
     */
    private boolean ready;

    // LiveData 觀察者
    private Observer<byte[]> firmwareObserver;
    /**
     * Both observers are kept in fields so onCancelClicked can unregister exactly the instances
     * that were registered.
     */
    private Observer<Boolean> connectionObserver;

    // 主要的 dialog 建立流程（由外部或生命週期呼叫）
    public static DialogOTA newInstance(String title, String mesg) {
        // Point-to-point factory: it clears any mesh target left by an earlier newTargetInstance
        // and forces the in-dialog transfer mode 8.
        Bundle args = new Bundle();
        DialogOTA fragment = new DialogOTA();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", mesg);
        fragment.setArguments(args);
        role = -1;
        deviceTarget = null;
        proxyTarget = null;
        updateMode = 8;
        isP2p = true;
        return fragment;
    }

    /**
     * Mesh factory; targetNode takes priority over targetGroup wherever both could apply, and
     * updateType decides between in-dialog transfer (8) and delegation.
     */
    public static DialogOTA newTargetInstance(String title, String mesg, int targetRole, MeshGroup targetGroup, NodeDisplayState targetNode, int updateType) {
        Bundle args = new Bundle();
        DialogOTA fragment = new DialogOTA();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", mesg);
        fragment.setArguments(args);
        role = targetRole;
        deviceTarget = targetGroup;
        proxyTarget = targetNode;
        updateMode = updateType;
        isP2p = false;
        return fragment;
    }

    /**
     * Runs as the timeout when no 0x03 reply cancels it within one second. Clearing ready lets the
     * next gatt-ready signal run onConnectionChanged and start again.
     */
    private void resetState() {
        ModenConfigActivity.bleManager.disconnect().enqueue();
        ready = false;
    }

    private void openFilePicker() {
        Intent intent;
        // Uses the document picker when storage access is available, otherwise a generic content
        // picker, both limited to openable items of any type.
        if (FileUtils.isSafAvailable()) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        } else
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // Each increment here is matched by a decrement in onActivityResult for request 3838.
        if (!isP2p)
            MainActivity.activityDepth++;
        else
            ModenConfigActivity.activeRequestCount++;
        startActivityForResult(intent, 3838);
    }

    /**
     * OK starts disabled and faded. In mesh mode it is enabled only if the bundled firmware for
     * the target's type passes its checks. In point-to-point mode it is enabled at once, because
     * the device can be chosen before a file.
     */
    private void setupButtons() {
        okBtn.setEnabled(false);
        okBtn.setAlpha(0.3f);
        okBtn.setOnClickListener(this::onOkClicked);
        cancelBtn.setOnClickListener(this::onCancelClicked);
        okBtn.setTextColor(getResources().getColor(R.color.stxSun));
        edtFile.setOnClickListener(this::onFilePickClicked);
        if (!isP2p) {
            loadFirmwareFile((proxyTarget != null ? proxyTarget : deviceTarget).getType());
        } else {
            okBtn.setEnabled(true);
            okBtn.setAlpha(1f);
        }
    }

    /**
     * Copies the trailer fields into the shared otaUpdater and sets chunk size and count. It
     * returns false only in mesh mode when the MTU is not yet negotiated, and onOkClicked reports
     * that to the user.
     */
    @SuppressLint("SetTextI18n")
    private boolean loadFirmwareInfo() {
        // The payload sent to the device excludes the last 10 bytes, which hold the trailer.
        ModenControlCommands.otaUpdater.setFirmware(Arrays.copyOfRange(this.firmwareBytes, 0, this.firmwareBytes.length - 10));

        ModenControlCommands.otaUpdater.setEncrypted(this.firmwareBytes[this.firmwareBytes.length - 9] != 'T');
        // The device type comes from the byte at length-7 and the flags from the byte at length-6;
        // both are compared against the device's 0x03 reply.
        ModenControlCommands.otaUpdater.setDeviceType(this.firmwareBytes[this.firmwareBytes.length - 7]);
        ModenControlCommands.otaUpdater.setFlags(this.firmwareBytes[this.firmwareBytes.length - 6]);
        if (updateMode == 8) {
            if (isP2p) {
                // Four bytes of each write are left for overhead, so an MTU of 247 gives 243-byte
                // chunks.
                ModenControlCommands.otaUpdater.setChunkSize(ModenConfigActivity.bleManager.getMtu() - 4);
            } else {
                if (!MainActivity.meshViewModel.getConnection().isMtuNegotiated()) {
                    return false;
                } else {
                    ModenControlCommands.otaUpdater.setChunkSize(MainActivity.meshViewModel.getConnection().getMtu() - 4);
                }
            }
            // The value stored through setVersion is the chunk count. For example, an 8202-byte
            // file gives 8192 payload bytes; 8192 / 243 = 33.7, rounded up to 34 chunks with
            // indexes 0 to 33. The status handlers check acknowledged indexes against this value.
            ModenControlCommands.otaUpdater.setVersion((int) Math.ceil((this.firmwareBytes.length - 10.0) / ModenControlCommands.otaUpdater.getChunkSize()));
        } else {
            // Outside mode 8 the divisor is fixed at 3, so 8192 payload bytes give 2731.
            ModenControlCommands.otaUpdater.setVersion((int) Math.ceil((this.firmwareBytes.length - 10.0) / 3.0));
        }
        return true;
    }

    @SuppressLint("SetTextI18n")
    private void setupTitle() {
        TextView tmpTv;
        if (!isP2p) {
            if (deviceTarget != null) {
                titleImage.setImageURI(deviceTarget.getIconUri(1));
                tmpTv = titleName;
                tmpTv.setText(deviceTarget.getName());
            } else {
                titleImage.setImageURI(proxyTarget.getImageUri(1));
                tmpTv = titleName;
                tmpTv.setText(proxyTarget.getName());
            }
        } else {
            titleImage.setImageResource(R.drawable.ic_node_128px);
            titleName.setText(getString(R.string.title_p2p_ota));
        }
        tmpTv = new TextView(getContext());
        tmpTv.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(tmpTv);
        logView.setMovementMethod(new ScrollingMovementMethod());
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void observeProxyUpdates() {
        if (proxyTarget == null)
            return;

        this.firmwareObserver = this::handleProxyStatus;
        MainActivity.nodeController.vendorLive.observe(this, this.firmwareObserver);
        this.connectionObserver = this::onGattReady;
        MainActivity.nodeController.onOffLive.observe(this, this.connectionObserver);
        initTargetState();
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void observeOwnUpdates() {
        this.firmwareObserver = this::handleOtaStatus;
        MainActivity.nodeController.vendorLive.observe(this, this.firmwareObserver);
        this.connectionObserver = this::onConnectionChanged;
        ModenConfigActivity.bleManager.getGattReady().observe(this, this.connectionObserver);
    }

    @SuppressLint("DefaultLocale")
    private void loadFirmwareFile(int targetRole) {
        this.firmwarePath = "ota" + File.separator + String.format("role_%03d.bin", targetRole);
        try (InputStream inputStream = MainActivity.activity.getAssets().open(this.firmwarePath)) {
            if (inputStream.available() > 8202) {
                throw new IllegalArgumentException();
            }
            this.firmwareBytes = new byte[inputStream.available()];
            inputStream.read(this.firmwareBytes);
            // The last 10 bytes hold the "STX" tag, role, version and the Adler-32 checksum
            Adler32 adcCrc = new Adler32();
            adcCrc.reset();
            // The checksum covers every byte except the last five. The four bytes starting at
            // length-5 hold the stored value, and the int cast keeps the low 32 bits for the
            // comparison.
            adcCrc.update(this.firmwareBytes, 0, this.firmwareBytes.length - 5);
            int calcCrc = (int) adcCrc.getValue();
            byte[] tmpBtArray = new byte[4];
            System.arraycopy(this.firmwareBytes, this.firmwareBytes.length - 5, tmpBtArray, 0, 4);
            if (HexCodec.bytesToInt(tmpBtArray) != calcCrc)
                throw new IllegalArgumentException();

            if (!(this.firmwareBytes[this.firmwareBytes.length - 10] == 'S' && this.firmwareBytes[this.firmwareBytes.length - 9] == 'T' && this.firmwareBytes[this.firmwareBytes.length - 8] == 'X'))
                throw new IllegalArgumentException(); // Tag / Sign can't be differ

            this.edtFile.setText(this.firmwarePath == null ? "null" : this.firmwarePath);
            // A role byte outside roleNames throws an index exception; onActivityResult catches
            // that for picked files. The version is shown in hex, so flags 0x43 appear as 43.
            this.edtVersion.setText(String.format("Size: %d bytes\nRole: %s, Ver: %02X", this.firmwareBytes.length - 10, roleNames[this.firmwareBytes[this.firmwareBytes.length - 7]], this.firmwareBytes[this.firmwareBytes.length - 6]));

            this.okBtn.setEnabled(true);
            this.okBtn.setAlpha(1f);
            this.logView.setText("File loaded, ready to OTA!\n");
        } catch (IOException e) {
            Log.d("DDD", this.firmwarePath + " import failed...");
            e.printStackTrace();
        }
    }

    @SuppressLint("InflateParams")
    private void initView() {
        this.firmwarePath = "";
        this.roleNames = getResources().getStringArray(R.array.roleList);
        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_ota, null);
        this.dialogView = v;
        ButterKnife.bind(this, v);
    }

    // 使用者操作事件處理（Click Handlers）
    private void onOkClicked(View view) {
        if (!isP2p) {
            if (!loadFirmwareInfo()) {
                String msg = requireContext().getString(R.string.device_with_effective_protocol);
                logView.append(msg);
                MainActivity.speakIfEnabled(msg);
                okBtn.setEnabled(true);
                okBtn.setAlpha(1f);
                return;
            }
            if (updateMode != 8) {
                if (getTargetFragment() != null) {
                    ((OtaListener) getTargetFragment()).onFirmwareSelected(role, this.firmwarePath);
                }
            } else {
                sendStartRequest();
            }
        } else {
            if (getTargetFragment() != null)
                return;
            okBtn.setEnabled(false);
            okBtn.setAlpha(0.3f);
            Intent intent = new Intent(requireContext(), DeviceListActivity.class);
            intent.putExtra("ROLE", -1);
            // The activity counter incremented here is decremented in onActivityResult for request
            // code 1.
            if (!isP2p)
                MainActivity.activityDepth++;
            else
                ModenConfigActivity.activeRequestCount++;
            MeshHomeController.pageIndex = 1;
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Unregisters this dialog's observers and clears shared routing state before dismissing. In
     * point-to-point mode the host activity must implement OtaListener, or the cast throws.
     */
    private void onCancelClicked(View view) {
        if (!isP2p) {
            if (updateMode == 8 && this.firmwareObserver != null) {
                MainActivity.nodeController.vendorLive.removeObserver(this.firmwareObserver);
                MainActivity.nodeController.onOffLive.removeObserver(this.connectionObserver);
                MainActivity.targetProxyAddresses.clear();
                MainActivity.awaitingTargetProxy = false;
                // LiveData hands its last value to new observers, so clearing it stops an old
                // status from replaying into the next update dialog; all handlers ignore null.
                MainActivity.nodeController.vendorLive.setValue(null);
            }
            if (getTargetFragment() != null) {
                ((OtaListener) getTargetFragment()).onDialogCancel();
            }
        } else {
            ModenConfigActivity.bleManager.getGattReady().removeObserver(this.connectionObserver);
            MainActivity.nodeController.vendorLive.removeObserver(this.firmwareObserver);
            MainActivity.nodeController.vendorLive.setValue(null);
            ((OtaListener) requireActivity()).onDialogCancel();
        }
        dismiss();
    }

    private void onFilePickClicked(View view) {
        openFilePicker();
    }
    // 處理 LiveData 回傳狀態（Observers）
    private void onGattReady(Boolean ready) {
        if (ready == null)
            return;

        if (!this.ready && ready) {
            this.ready = true;
            MainActivity.awaitingTargetProxy = false;
            ToastHelper.show("Gatt Ready to use!", ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
            MainActivity.speakIfEnabled("Gatt Ready to use!");
        }
    }

    /**
     * Point-to-point status handler. The first byte selects the message, and the second holds the
     * chunk index or role.
     */
    private void handleOtaStatus(byte[] status) {
        if (status == null)
            return;

        if (status[0] == 0x01) { // Flow Acknowledged
            // The index is a signed byte, so only 0 to 127 pass along with the chunk-count bound.
            // For index 17 of 34 chunks, the progress shows 50.00 %.
            if (status[1] >= 0 && status[1] < ModenControlCommands.otaUpdater.getVersion()) {
                this.elapsedView.setText(String.format("%s    %.2f %%", MainActivity.dataStore.getElapsedTime(), status[1] / ((float) ModenControlCommands.otaUpdater.getVersion()) * 100));
                this.pendingPacket = ModenControlCommands.otaUpdater.buildChunkPacket(status[1]);
                ModenConfigActivity.bleManager.writePacket(this.pendingPacket);
            }
        } else if (status[0] == 0x02) { // Flow Completed
            this.okBtn.setEnabled(true);
            this.okBtn.setAlpha(1f);
            ModenConfigActivity.bleManager.disconnect().enqueue();
            this.elapsedView.setText(String.format("%s    100 %%", MainActivity.dataStore.getElapsedTime()));
            ModenControlCommands.otaUpdater.setFirmware(null);
            String mesg = requireContext().getString(R.string.mesg_update_finish) + "\n";
            this.logView.append(mesg);
            MainActivity.speakIfEnabled(mesg);
        } else if (status[0] == 0x03) { // Device Role & Flags Version
            // A reply arrived, so the one-second timeout must not disconnect.
            this.handler.removeCallbacks(this.timeoutRunnable);
            int role = status[1] & 0xFF;
            int verVal = status[2] & 0x1F;
            // The low five bits hold the version value and the top three bits the flags type; for
            // example 0x45 gives type 2 and version 5.
            int verType = (status[2] & 0xE0) >> 5;
            // Chunk 0 is sent only if the role and flags type match the file and the file's
            // version value is strictly greater, so equal or older firmware is refused.
            if (ModenControlCommands.otaUpdater.getDeviceType() == role && ModenControlCommands.otaUpdater.getFlagsType() == verType && ModenControlCommands.otaUpdater.getFlagsValue() > verVal) {
                this.pendingPacket = ModenControlCommands.otaUpdater.buildChunkPacket(0);
                ModenConfigActivity.bleManager.writePacket(this.pendingPacket);
            } else {
                String mesg = String.format("mismatch on Role: %s, Ver: %02x\n", role < roleNames.length ? roleNames[role] : "unknown", verVal);
                this.logView.append(mesg);
                MainActivity.speakIfEnabled(mesg);
                // On a mismatch the link is closed and ready is cleared, so a later reconnection
                // starts a fresh check.
                ModenConfigActivity.bleManager.disconnect().enqueue();
                this.ready = false;
            }
        }
    }

    /**
     * On the first connected signal after not-ready, this reads the trailer using the live MTU,
     * stops the spinner and starts the update. A disconnect clears ready so the next connection
     * repeats this.
     */
    private void onConnectionChanged(Boolean connected) {
        if (connected == null)
            return;

        if (!this.ready && connected) {
            loadFirmwareInfo();
            stopWaitingAnimation();
            this.ready = true;
            String msg = getString(R.string.status_connected) + "\n";
            this.logView.append(msg);
            MainActivity.speakIfEnabled(msg);
            startUpdate();
        } else if (!connected) {
            this.ready = false;
        }
    }

    /**
     * Mesh counterpart of handleOtaStatus, writing through the mesh connection. It has no timeout
     * to cancel and no disconnect on mismatch, and on completion it also clears the target node's
     * stored config.
     */
    private void handleProxyStatus(byte[] status) {
        if (status == null)
            return;

        String mesg;
        if (status[0] == 0x01) { // Flow Acknowledged
            if (status[1] >= 0 && status[1] < ModenControlCommands.otaUpdater.getVersion()) {
                this.elapsedView.setText(String.format("%s    %.2f %%", MainActivity.dataStore.getElapsedTime(), status[1] / ((float) ModenControlCommands.otaUpdater.getVersion()) * 100));
                byte[] packet = ModenControlCommands.otaUpdater.buildChunkPacket(status[1]);
                MainActivity.meshViewModel.getConnection().writePacket(packet);
            }
        } else if (status[0] == 0x02) { // Flow Completed
            ModenControlCommands.otaUpdater.setFirmware(null);
            this.elapsedView.setText(String.format("%s    100 %%", MainActivity.dataStore.getElapsedTime()));
            ModenControlCommands.clearNodeConfig(proxyTarget);
            mesg = requireContext().getString(R.string.mesg_update_finish) + "\n";
            this.logView.append(mesg);
            ToastHelper.show(mesg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
            MainActivity.speakIfEnabled(mesg);
        } else if (status[0] == 0x03) { // Device Role & Flags Version
            int role = status[1] & 0xFF;
            int verVal = status[2] & 0x1F;
            int verType = (status[2] & 0xE0) >> 5;
            if (ModenControlCommands.otaUpdater.getDeviceType() == role && ModenControlCommands.otaUpdater.getFlagsType() == verType && ModenControlCommands.otaUpdater.getFlagsValue() > verVal) {
                pendingPacket = ModenControlCommands.otaUpdater.buildChunkPacket(0);
                MainActivity.meshViewModel.getConnection().writePacket(this.pendingPacket);
            } else {
                mesg = String.format("mismatch on Role: %s, Ver: %02x\n", role < roleNames.length ? roleNames[role] : "unknown", verVal);
                this.logView.append(mesg);
                MainActivity.speakIfEnabled(mesg);
            }
        }
    }
    // 活動結果與回應（Activity Result）
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean reset = false;
        String fileName;
        if (requestCode == 3838) {
            if (!isP2p) {
                MainActivity.activityDepth--;
            } else {
                ModenConfigActivity.activeRequestCount--;
            }
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    try (ParcelFileDescriptor parcelFileDescriptor = requireContext().getContentResolver().openFileDescriptor(Objects.requireNonNull(uri), "r");
                         InputStream inputStream = new FileInputStream(Objects.requireNonNull(parcelFileDescriptor).getFileDescriptor())) {
                        // The read uses the same 8202-byte limit as bundled files, and the same
                        // trailer checks follow.
                        this.firmwareBytes = FileUtils.readAll(inputStream, 8202);
                        Adler32 adcCrc = new Adler32();
                        adcCrc.reset();
                        adcCrc.update(this.firmwareBytes, 0, this.firmwareBytes.length - 5);
                        int calcCrc = (int) adcCrc.getValue();
                        byte[] tmpBtArray = new byte[4];
                        System.arraycopy(this.firmwareBytes, this.firmwareBytes.length - 5, tmpBtArray, 0, 4);

                        if (HexCodec.bytesToInt(tmpBtArray) != calcCrc)
                            throw new IllegalArgumentException();

                        if (!(this.firmwareBytes[this.firmwareBytes.length - 10] == 'S' && this.firmwareBytes[this.firmwareBytes.length - 9] == 'T' && this.firmwareBytes[this.firmwareBytes.length - 8] == 'X'))
                            throw new IllegalArgumentException(); // Tag / Sign can't be differ

                        fileName = HexCodec.getFileName(requireActivity(), uri);
                        this.edtFile.setText(fileName == null ? "null" : fileName);
                        this.edtVersion.setText(String.format("Size: %d bytes\nRole: %s, Ver: %02X", this.firmwareBytes.length - 10, roleNames[this.firmwareBytes[this.firmwareBytes.length - 7]], this.firmwareBytes[this.firmwareBytes.length - 6]));

                        this.okBtn.setEnabled(true);
                        this.okBtn.setAlpha(1f);
                        this.logView.setText("File loaded, ready to OTA!\n");
                        // In point-to-point mode a valid file immediately opens the device list by
                        // clicking OK.
                        if (isP2p)
                            this.okBtn.performClick();

                        this.firmwareLoaded = true;
                    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {   // too large, too short, no STX tag or no such role
                        this.edtFile.setText(getString(R.string.ota_err_not_stx_firmware));
                        this.edtVersion.setText(getString(R.string.ota_file_info_hint));
                        reset = true;
                    } catch (FileNotFoundException e) {
                        this.edtFile.setText(R.string.ota_err_file_not_found);
                        this.edtVersion.setText(getString(R.string.ota_file_info_hint));
                        reset = true;
                    } catch (IOException e) {
                        this.edtFile.setText(R.string.ota_err_io_exception_occurred);
                        this.edtVersion.setText(getString(R.string.ota_file_info_hint));
                        reset = true;
                    }
                    // Any failure leaves OK disabled, so rejected firmware cannot be sent.
                    if (reset) {
                        this.okBtn.setEnabled(false);
                        this.okBtn.setAlpha(.3f);
                    }
                }
            } else {
                Log.e(TAG, "Error while opening file browser");
            }
        } else if (requestCode == 1) {
            if (!isP2p) {
                MainActivity.activityDepth--;
            } else {
                ModenConfigActivity.activeRequestCount--;
            }
            this.deviceAddress = "";
            if (resultCode == Activity.RESULT_OK && data != null) {
                this.deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);

                // The role defaults to 4 when the list returns none; it only chooses bundled
                // firmware when no file was picked.
                int _role = data.getIntExtra("STX_MESH_ROLE", 4);
                // An empty address or a device flagged as a legacy proxy is refused, and only OK
                // is re-enabled.
                if (this.deviceAddress == null || this.deviceAddress.length() == 0 || data.getBooleanExtra("STX_LEGACY_PROXY", false)) {
                    reset = true;
                } else {
                    if (!this.firmwareLoaded)
                        loadFirmwareFile(_role);
                    if (this.firmwareBytes == null) {   // no bundled firmware for this role: nothing to send
                        this.edtFile.setText(R.string.ota_err_file_not_found);
                        reset = true;
                    } else
                        handler.postDelayed(this.connectRunnable, 500);
                }
            } else {
                reset = true;
            }
            // In point-to-point mode OK was disabled when the list opened, so it is re-enabled
            // here to let the user try again.
            if (reset) {
                this.okBtn.setEnabled(true);
                this.okBtn.setAlpha(1f);
            }
        }
    }

    // 生命周期與視窗控制（Lifecycle & Window）
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The screen stays on while the dialog exists; onDestroy clears the flag.
        super.onCreate(savedInstanceState);
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
    // 建立 Dialog UI（初始化與綁定）
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The view must be inflated and bound before the builder uses it and before the aliases,
        // title, buttons and observers below touch bound views.
        initView();
        dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog);
        dialogBuilder.setView(dialogView);
        logView = ota_log;
        elapsedView = elapsedTime;

        setupTitle();
        setupButtons();
        if (isP2p) {
            observeOwnUpdates();
            setupWaitingAnimation();
        } else if (updateMode == 8)
            observeProxyUpdates();

        // The force checkbox only matters for the in-dialog transfer, where it skips the version
        // query.
        action_ota_force.setVisibility(updateMode == 8 ? View.VISIBLE : View.GONE);

        return super.onCreateDialog(savedInstanceState);
    }

    // 動畫與輔助工具（Animation / Util）
    private void setupWaitingAnimation() {
        waitingDrawable = new loading.drawable.SpinnerDrawable();
        waitingDrawable.setColor(0x8033DA33);
        image_waiting_view.setImageDrawable(waitingDrawable);
        image_waiting_view.setBackgroundColor(0x00000000);
    }

    private void showWaitingAnimation() {
        image_waiting_view.setVisibility(View.VISIBLE);
        waitingDrawable.start();
    }

    public void stopWaitingAnimation() {
        image_waiting_view.setVisibility(View.INVISIBLE);
        waitingDrawable.stop();
    }

    /**
     * Mesh start. The timer starts even if the proxy is not ready. With force checked, chunk 0 is
     * sent directly. Otherwise a 4-byte query 03, device type, flags, 00 is sent; for type 5 and
     * flags 0x43 that is 03054300. The device answers with a 0x03 status.
     */
    private void sendStartRequest() {
        MainActivity.dataStore.startTimer();
        if (!this.ready) {
            ToastHelper.show("Device not ready\n", ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
            MainActivity.speakIfEnabled("Device not ready\n");
            return;
        }
        byte[] packet = action_ota_force.isChecked()
                ? ModenControlCommands.otaUpdater.buildChunkPacket(0)
                : HexCodec.hexToBytes(String.format("03%02X%02X00", ModenControlCommands.otaUpdater.getDeviceType(), ModenControlCommands.otaUpdater.getFlags()));
        MainActivity.meshViewModel.getConnection().writePacket(packet);
    }

    /**
     * Point-to-point start, like sendStartRequest but over the BLE manager. The version query also
     * arms a one-second timeout that disconnects unless handleOtaStatus cancels it on a 0x03
     * reply.
     */
    private void startUpdate() {
        MainActivity.dataStore.startTimer();
        if (!this.ready) {
            ToastHelper.show("Device not ready\n", ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
            MainActivity.speakIfEnabled("Device not ready\n");
            return;
        }
        if (action_ota_force.isChecked()) {
            pendingPacket = ModenControlCommands.otaUpdater.buildChunkPacket(0);
        } else {
            pendingPacket = HexCodec.hexToBytes(String.format("03%02X%02X00", ModenControlCommands.otaUpdater.getDeviceType(), ModenControlCommands.otaUpdater.getFlags()));
            handler.postDelayed(this.timeoutRunnable, 1000);
        }
        ModenConfigActivity.bleManager.writePacket(pendingPacket);
    }

    /**
     * Limits proxy routing to the target node's unicast address. If the target is already the
     * proxy, the dialog is ready at once. Otherwise the mesh connection is reset and onGattReady
     * sets ready when the target proxy is up.
     */
    private void initTargetState() {
        MainActivity.targetProxyAddresses.clear();
        MainActivity.targetProxyAddresses.add(proxyTarget.node.getUnicastAddress());
        if (proxyTarget == MainActivity.proxyNode) {
            ready = true;
        } else {
            MainActivity.meshViewModel.reset();
            MainActivity.awaitingTargetProxy = true;
            ready = false;
        }
    }

    /**
     * Turns auto-reconnect on, drops any current link, then connects with up to 3 retries 200 ms
     * apart. The spinner runs until onConnectionChanged stops it, and nothing happens when the
     * address is empty.
     */
    private final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            if (deviceAddress.length() > 0) {
                ModenConfigActivity.bleManager.setAutoReconnect(true);
                ModenConfigActivity.bleManager.disconnect().enqueue();
                final BluetoothDevice device = ModenConfigActivity.bluetoothAdapter.getRemoteDevice(deviceAddress);
                if (device != null) {
                    logView.append(requireContext().getString(R.string.mesg_connect_to) + deviceAddress + "\n");
                    ConnectRequest _request = ModenConfigActivity.bleManager.connect(device);
                    _request.retry(3, 200);
                    _request.enqueue();
                    showWaitingAnimation();
                }
            }
            // Removes any further queued copies so one device choice leads to a single connection
            // attempt.
            handler.removeCallbacks(connectRunnable);
        }
    };

    /**
     * Kept in a field so the same instance can be posted in startUpdate and removed when the
     * device replies.
     */
    private final Runnable timeoutRunnable = this::resetState;
}
