package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import com.google.android.material.button.MaterialButton;
import com.rtugeek.android.colorseekbar.widget.KBubbleSeekBar;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse.ACTimerDialog;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.node.NodeWrapper;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

/**
 * Bottom-sheet dialog for controlling color temperature (warm/cool white)
 * of a single node or group via the mesh network.
 *
 * <p>The dialog presents 4 scene buttons with configurable color presets
 * stored in the shared preferences. Tapping a scene button selects it and
 * sends that color to the mesh. Long-pressing opens a
 * {@link ColorTemperatureDialog} to customize the color of that scene.
 *
 * <p>Also provides a power toggle and timer controls via {@link ACTimerDialog}.
 *
 * <p>Callbacks are delivered through {@link ColorTempSceneCallback}.
 *
 * <p>Scene data is persisted in {@link MainActivity#prefs} keyed by
 * "{networkId}_{nodeAddress}_CT_Scene{index}".
 */
public class ColorTempSceneDialog extends BaseDialogFragment
        implements ColorTemperatureDialog.HueDialogListener, ACTimerDialog.TimerListener {

    /**
     * Both are static and not kept in the arguments Bundle. Each newInstance call overwrites them,
     * so every instance uses the values from the latest call.
     */
    private static int requestCode;

    @SuppressLint("StaticFieldLeak")
    private static NodeWrapper colorState;

    private final int[] colorStops = {16763955, -7585, 16777215};
    private View dialogView;
    private ImageView titleImage;

    private AudioManager audioManager;
    /**
     * Set on long press and cleared only in onSettingsConfirmed. While it is set, further long
     * presses are ignored.
     */
    private boolean busy = false;
    private int[] sceneColors;
    private ImageButton[] sceneButtonOverlays;
    private final int[] sceneColorValues = {6553600, 6553640, 6553680, 6553800};
    private int sceneIndex;
    String sceneIndexKey;
    String modeKey;
    private int modeIndex;
    private String sceneKeyPrefix;
    private MeshGroup group;
    private NodeDisplayState device;
    private int lightMode;
    private int fanSpeed;
    private int levelValue;
    private boolean countdownOn;
    private int savedMode = 0;
    private int commandMode;
    private boolean timerEnabled = false;
    private int savedHours = 0;
    private int savedMinutes = 0;
    private ImageView timerActiveButton;
    private TextView remainingTimeText;
    private Observer<byte[]> statusObserver;

    private String[] fanActionStrings;
    private String[] onOffStrings;
    private boolean pendingSend = false;
    private int lastSentValue;

    /**
     * Callback interface for scene selection results.
     */
    public interface ColorTempSceneCallback {
        /** Called when the dialog is confirmed. */
        void onSceneConfirmed(int requestCode);
        /** Called when the dialog is cancelled. */
        void onSceneCancelled(int requestCode);
    }

    // ---- Scene selection ----

    @SuppressLint({"DefaultLocale", "NonConstantResourceId"})
    private boolean onSceneLongPress(int index, View v) {
        if (busy) return true;
        busy = true;
        // warmMax sits in bits 16–23, and the low byte holds coolMax doubled. For example, 5242930
        // is (80 << 16) | 50, which unpacks to warm 80 and cool 25. The 0xff masks keep the 0x100
        // bit set by sendState out of both values.
        int packed = MainActivity.prefs.getInt(String.format("%s%d", sceneKeyPrefix, index), sceneColorValues[index]);
        int warmMax = (packed >> 16) & 0xff;
        int coolMax = (packed & 0xff) >> 1;

        ColorTemperatureDialog coloTempDialog = ColorTemperatureDialog
                .newInstance(dialogTitle, "", index, warmMax,
                        coolMax, false);
        coloTempDialog.setTargetFragment(this, 0);
        coloTempDialog.show(getParentFragmentManager(), null);
        return true;
    }

    /**
     * Switches the UI to direct color temperature control mode.
     * Shows the seekbar controls and hides the scene selector.
     *
     * @param sceneFrame          the scene selection container
     * @param colorTempFrame      the color temperature controls container
     * @param seekBar1            brightness seekbar
     * @param seekBar2            color temperature seekbar
     * @param btn_CTCONTROLLER    mode button for color temp
     * @param btn_CTSCENE_SELECT  mode button for scene selection
     * @param view                the clicked view (unused)
     */
    private void onColorTempModeSelected(View sceneFrame, View colorTempFrame, KBubbleSeekBar seekBar1, KBubbleSeekBar seekBar2, MaterialButton btn_CTCONTROLLER, MaterialButton btn_CTSCENE_SELECT, View view) {
        // Restores the colour first so these views and later sends never read a timer payload.
        flushPendingState();
        modeIndex = 0;
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        sceneFrame.setVisibility(View.GONE);
        colorTempFrame.setVisibility(View.VISIBLE);
        seekBar1.setProgress(colorState.getBrightness());
        seekBar2.setProgress(colorState.getLowByte() >> 1);
        btn_CTCONTROLLER.setTextColor(getResources().getColor(R.color.nordicSun));
        btn_CTCONTROLLER.setStrokeColorResource(R.color.nordicSun);
        btn_CTSCENE_SELECT.setTextColor(getResources().getColor(R.color.lightGrey));
        btn_CTSCENE_SELECT.setStrokeColorResource(R.color.lightGrey);
    }

    /**
     * Switches the UI to preset scene selection mode.
     * Shows the scene buttons and hides the color temperature controls.
     *
     * @param sceneFrame          the scene selection container
     * @param colorTempFrame      the color temperature controls container
     * @param btn_CTCONTROLLER    mode button for color temp
     * @param btn_CTSCENE_SELECT  mode button for scene selection
     * @param view                the clicked view (unused)
     */
    private void onSceneModeSelected(View sceneFrame, View colorTempFrame, MaterialButton btn_CTCONTROLLER, MaterialButton btn_CTSCENE_SELECT, View view) {
        flushPendingState();
        modeIndex = 1;
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        sceneFrame.setVisibility(View.VISIBLE);
        colorTempFrame.setVisibility(View.GONE);
        btn_CTCONTROLLER.setTextColor(getResources().getColor(R.color.lightGrey));
        btn_CTCONTROLLER.setStrokeColorResource(R.color.lightGrey);
        btn_CTSCENE_SELECT.setTextColor(getResources().getColor(R.color.nordicSun));
        btn_CTSCENE_SELECT.setStrokeColorResource(R.color.nordicSun);
        selectScene(sceneButtonOverlays, sceneIndex);
    }

    /**
     * Called when the power icon is tapped. Plays a click sound and
     * toggles the power state via {@link #updatePowerIcon(boolean)}.
     *
     * @param view the clicked view (unused)
     */
    private void onPowerClick(View view) {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        updatePowerIcon(true);
    }

    /**
     * Called when the timer icon is tapped. Plays a click sound and
     * opens an {@link ACTimerDialog} for scheduling on/off timers.
     *
     * @param view the clicked view (unused)
     */
    @SuppressWarnings("unused")
    private void onTimerClick(View view) {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        ACTimerDialog timerDialog = ACTimerDialog
                .newInstance(dialogTitle, "", savedHours, savedMinutes, timerEnabled, savedMode);
        timerDialog.setTargetFragment(this, 0);
        timerDialog.show(getParentFragmentManager(), null);
    }

    /**
     * Factory method creating a new {@link ColorTempSceneDialog} instance.
     *
     * @param title       dialog title
     * @param message     dialog message / subtitle
     * @param requestCode request code for callbacks
     * @param group       target group (null if targeting a single device)
     * @param device      target device (used when group is null)
     * @return a new configured instance
     */
    @SuppressWarnings({"SameParameterValue", "unused"})
    public static ColorTempSceneDialog newInstance(String title, String message, int requestCode, MeshGroup group, NodeDisplayState device) {
        Bundle args = new Bundle();
        ColorTempSceneDialog fragment = new ColorTempSceneDialog();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", message);
        fragment.setArguments(args);
        ColorTempSceneDialog.requestCode = requestCode;
        ColorTempSceneDialog.colorState = new NodeWrapper(group, device);
        return fragment;
    }

    /**
     * Loads scene colors from SharedPreferences. Each scene stores
     * warm/cool color values packed as {@code (warmMax << 16) | (coolMax << 1)}.
     */
    @SuppressLint({"DefaultLocale", "RestrictedApi"})
    private void loadSceneState() {
        // The resource array must have exactly four entries. The loop indexes the four-entry
        // sceneColorValues, and setupSceneButtons reads sceneColors for four buttons.
        sceneColors = requireContext().getResources().getIntArray(R.array.ct_scene_colors);
        if (device != null) {
            // Produces keys such as "N1_0012_CT_Scene", with the scene index appended on use. %04X
            // pads to four uppercase hex digits, and larger values print more digits.
            sceneKeyPrefix = String.format("%s_%04X_CT_Scene", MainActivity.networkId, device.node.getUnicastAddress());
            modeKey = String.format("%s_%04X_ct_mode", MainActivity.networkId, device.node.getUnicastAddress());
            sceneIndexKey = String.format("%s_%04X_ct_scene_index", MainActivity.networkId, device.node.getUnicastAddress());
        } else {
            sceneKeyPrefix = String.format("%s_%04X_CT_Scene", MainActivity.networkId, group.meshNode.getPackedValue());
            modeKey = String.format("%s_%04X_ct_mode", MainActivity.networkId, group.meshNode.getPackedValue());
            sceneIndexKey = String.format("%s_%04X_ct_scene_index", MainActivity.networkId, group.meshNode.getPackedValue());
        }
        for (int i = 0; i < sceneColors.length; i++){
            int packed = MainActivity.prefs.getInt(String.format("%s%d", sceneKeyPrefix, i), sceneColorValues[i]);
            int warmMax = (packed >> 16) & 0xff;
            int coolMax = (packed & 0xff) >> 1;
            sceneColors[i] = colorForLevel(warmMax, coolMax);
            sceneColorValues[i] = packed;
        }
         modeIndex = MainActivity.prefs.getInt(modeKey, 0);
         // The stored index must stay within 0–3, because initState uses it to index
         // sceneColorValues.
         sceneIndex = MainActivity.prefs.getInt(sceneIndexKey, 0);
    }

    /**
     * Binds the OK/Cancel buttons in the dialog.
     */
    private void bindButtons() {
        ImageButton okButton = dialogView.findViewById(R.id.ok_btn);
        ImageButton cancelButton = dialogView.findViewById(R.id.cancel_btn);
        okButton.setOnClickListener(this::onOkClick);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    /**
     * Updates the power icon in the title bar based on power state.
     * If called with {@code isClick == true}, flushes pending state first,
     * toggles the power state, and sends the on/off command.
     *
     * @param isClick whether this update is triggered by a user click
     */
    private void updatePowerIcon(boolean isClick) {
        if (isClick) {
            flushPendingState();
            ModenControlCommands.featureOn = !ModenControlCommands.featureOn;
            sendState(true);
        }
        titleImage.setImageResource(ModenControlCommands.featureOn ? R.drawable.ic_power_button_icon_on : R.drawable.ic_power_button_icon_off);
    }

    /**
     * Sets up the four scene buttons, their click/long-press listeners,
     * and the mode toggle buttons (color controller vs scene selector).
     */
    @SuppressLint({"DefaultLocale", "NonConstantResourceId"})
    private void setupSceneButtons() {
        int[] sceneButtonIds = new int[]{
                R.id.scene1_btn, R.id.scene2_btn, R.id.scene3_btn, R.id.scene4_btn
        };
        int[] sceneOverlayIds = new int[]{
                R.id.scene1_btn_overlay, R.id.scene2_btn_overlay, R.id.scene3_btn_overlay, R.id.scene4_btn_overlay
        };
        ImageButton[] sceneButtons = new ImageButton[sceneButtonIds.length];
        sceneButtonOverlays = new ImageButton[sceneButtonIds.length];

        for (int i = 0; i < sceneButtonIds.length; i++) {
            sceneButtons[i] = dialogView.findViewById(sceneButtonIds[i]);
            sceneButtonOverlays[i] = dialogView.findViewById(sceneOverlayIds[i]);
            // With SRC_IN, a colour of 0 from colorForLevel (warm level 2 or less) leaves the
            // overlay fully transparent.
            sceneButtonOverlays[i].setColorFilter(sceneColors[i], PorterDuff.Mode.SRC_IN);
        }
        for (int i = 0; i < sceneButtons.length; i++) {
            // A per-iteration copy, since the lambdas need an effectively final index.
            int index = i;
            sceneButtons[i].setOnClickListener(v -> onSceneClick(index, v));
            sceneButtons[i].setOnLongClickListener(v -> onSceneLongPress(index, v));
        }
        MaterialButton btn_CTCONTROLLER = dialogView.findViewById(R.id.mode0_btn);
        MaterialButton btn_CTSCENE_SELECT = dialogView.findViewById(R.id.mode1_btn);
        View sceneFrame = dialogView.findViewById(R.id.ct_scene_frame);
        View colorTempFrame = dialogView.findViewById(R.id.ct_controls_container);
        KBubbleSeekBar seekBar1 = dialogView.findViewById(R.id.ctsb1);
        KBubbleSeekBar seekBar2 = dialogView.findViewById(R.id.ctsb2);

        btn_CTCONTROLLER.setOnClickListener(v -> onColorTempModeSelected(sceneFrame, colorTempFrame, seekBar1, seekBar2, btn_CTCONTROLLER, btn_CTSCENE_SELECT, v));
        btn_CTSCENE_SELECT.setOnClickListener(v -> onSceneModeSelected(sceneFrame, colorTempFrame, btn_CTCONTROLLER, btn_CTSCENE_SELECT, v));

        seekBar1.setProgress(colorState.getBrightness());
        seekBar1.setOnProgressChangedListener(new KBubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void getProgressOnActionUp(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                flushPendingState();
                // Sent only on finger release, so dragging sends nothing until the thumb is let
                // go.
                colorState.setThirdByte(progress);
                seekBar1.setBubbleColor(getCurrentColor());
                sendState(true);
            }

            @Override
            public void getProgressOnFinally(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
        seekBar2.setProgress(colorState.getLowByte() >> 1);
        seekBar2.setOnProgressChangedListener(new KBubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void getProgressOnActionUp(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                flushPendingState();
                // Temperature is stored doubled in the low byte; for example, 40 becomes 80.
                colorState.setLowByte(progress << 1);
                seekBar2.setBubbleColor(getCurrentColor());
                sendState(true);
            }

            @Override
            public void getProgressOnFinally(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
        // performClick runs the full mode handler, click sound included. In scene mode it also
        // resends the stored scene colour as the dialog opens.
        if (modeIndex == 0) {
            btn_CTCONTROLLER.performClick();
        }
        else {
            btn_CTSCENE_SELECT.performClick();
        }
    }

    /**
     * Sets up the title bar with device/group name, title image,
     * power icon click handler, and timer button initial state.
     */
    @SuppressWarnings("unused")
    private void setupViews() {
        titleImage = dialogView.findViewById(R.id.title_image);
        timerActiveButton = dialogView.findViewById(R.id.timer_active_btn);
        timerActiveButton.setImageResource(R.drawable.ic_countdown_off);
        remainingTimeText = dialogView.findViewById(R.id.remaining_time_text);
        remainingTimeText.setVisibility(timerEnabled ? View.VISIBLE : View.INVISIBLE);
        TextView titleName = dialogView.findViewById(R.id.title_name);
        titleName.setText((group == null ? device : group).getName());
        // Forcing the flag off and then clicking toggles it on and sends an on command. Opening
        // the dialog therefore always switches the target on.
        ModenControlCommands.featureOn = false;
        titleImage.setOnClickListener(this::onPowerClick);
        titleImage.performClick();
        // A hidden empty view replaces the builder's title so the layout's own title bar is the
        // only one shown.
        View tmpb1 = new TextView(getContext());
        tmpb1.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(tmpb1);
        timerActiveButton.setOnClickListener(this::onTimerClick);
        titleName.setSelected(true);
    }

    /**
     * Visually marks a scene as active by changing its overlay border color
     * to amber (-13261), sending its color and updating {@link #sceneIndex}.
     * All other scenes get a transparent border.
     *
     * @param buttons            array of scene button overlays
     * @param selectedIndex      index of the scene to select
     */
    private void selectScene(ImageButton[] buttons, int selectedIndex) {
        flushPendingState();
        sceneIndex = selectedIndex;
        for (int i = 0; i < buttons.length; i++) {
            // Each overlay background must be a GradientDrawable, or this cast throws.
            GradientDrawable shape = (GradientDrawable) buttons[i].getBackground();
            if (i == selectedIndex) {
                colorState.setPackedValue(sceneColorValues[selectedIndex]);
                sendState(true);
                shape.setStroke(5, -13261);
            }
            else {
                shape.setStroke(3, 0);
            }
        }
    }

    /**
     * Sends the current state to the mesh network.
     *
     * @param sendImmediately if {@code true}, sends the current color with the on/off state;
     *                        if {@code false}, sends the timer settings
     */
    private void sendState(boolean sendImmediately) {
        String msg;
        if (sendImmediately) {
            // Bit 8 is ORed in before every on/off send. Unpacking in this class masks it off, so
            // it never alters warm or cool levels.
            colorState.setPackedValue(colorState.getPackedValue() | 0x100);
            if (device != null)
                ModenControlCommands.sendNodeOnOffUnacked(device, ModenControlCommands.featureOn);
            else
                ModenControlCommands.sendGroupOnOff(group, ModenControlCommands.featureOn);
            pendingSend = false;
            msg = "DDD.sent";
        }
        else {
            // The timer command temporarily replaces colorState's packed colour. lastSentValue
            // keeps that colour so flushPendingState can put it back before the next colour change
            // or save. For example, levelValue 5, countdown on, lightMode 1 and fanSpeed 3 give
            // options 23 and a value of 386072576.
            lastSentValue = colorState.getPackedValue();
            // lightMode must be 0 or 1, or it overlaps the countdown bit. The options byte fits
            // bits 24–31 only while levelValue is at most 63; higher bits are shifted out of the
            // int.
            int options = (levelValue << 2) | ((countdownOn ? 1 : 0) << 1) | lightMode;
            // low byte of the first group member's address, 0 for a single device
            int memberAddress = group != null ? ((NodeDisplayState) group.getMembers().get(0)).node.getUnicastAddress() & 0xff : 0;
            int value = (options << 24) | (fanSpeed << 16) | (memberAddress << 8);
            colorState.setPackedValue(value);
            // commandMode is always 1 when this branch runs, so the address becomes 0x84.
            colorState.setAddress(0x80 | (commandMode << 2));
            boolean sent = (device != null) ? ModenControlCommands.sendNodeFade(device, 11, true, true) : ModenControlCommands.sendGroupFade(group, 11, true, true);
            if (!sent) {
                String msg1 = getString(R.string.mesg_operation_too_fast);
                ToastHelper.show(msg1, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
                MainActivity.speakIfEnabled(msg1);
            }
            // Set even when the send was refused, so the next colour action still restores
            // lastSentValue.
            pendingSend = true;
            msg = "DDD.sentT";
        }
        Log.d(msg, colorState.getAddressString());
    }

    /**
     * Parses a 7-byte status notification from the mesh network and updates
     * power state, timer UI, and speaks announcements.
     *
     * @param data 7-byte array containing node status
     */
    @SuppressLint("DefaultLocale")
    private void onStatusReceived(byte[] data) {
        if (data == null || data.length != 7) return;
        // Layout: bytes 0–1 are the big-endian source address. In byte 2, bit 0 is the mode, bit 1
        // is timer enabled and bits 2–7 are minutes. The low 5 bits of byte 3 are hours (0–31). In
        // byte 6, bit 0 is power and bit 2 is the announce flag. For example, byte 2 = 0x7B gives
        // 30 minutes, timer on, mode 1.
        int srcAddr = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        NodeDisplayState node = ModenControlCommands.nodesByAddress.get(srcAddr);
        if (group != null) {
            if (node == null || !group.getMembers().contains(node))
                return;
        }
        else if (node != device) return;
        int announce = (data[6] & 4) >> 2;
        ModenControlCommands.featureOn = (data[6] & 1) != 0;
        updatePowerIcon(false);
        savedMinutes = (data[2] & 0xfc) >> 2;
        savedHours = data[3] & 0x1F;
        savedMode = data[2] & 1;
        timerEnabled = (data[2] & 2) != 0;
        // The non-silent path only copies the saved fields and updates the icon. Nothing is sent.
        onTimerSet(savedHours, savedMinutes, timerEnabled, savedMode, false);
        if (timerEnabled) {
            remainingTimeText.setText(String.format("%02d:%02d", savedHours, savedMinutes));
            remainingTimeText.setVisibility(View.VISIBLE);
        } else {
            remainingTimeText.setVisibility(View.INVISIBLE);
        }
        if (announce == 1) {
            // Requires fanActions to have at least two entries and onOffString at least two.
            MainActivity.speakIfEnabled(fanActionStrings[1] + (timerEnabled ? onOffStrings[1] : onOffStrings[0]));
        }
    }

    /**
     * Computes the current color from brightness and temperature using
     * linear interpolation between the three color stops.
     *
     * @return an ARGB color integer, or 0 if brightness &le; 2
     */
    @SuppressLint("RestrictedApi")
    private int getCurrentColor() {
        int brightness = colorState.getBrightness();
        int temp = colorState.getLowByte() >> 1;
        float fraction;
        int color;
        // Temperature 0–50 blends the first two stops and 51–100 blends the last two. For example,
        // 25 and 75 both use fraction 0.5 within their halves.
        if (temp <= 50) {
            fraction = temp / 50.0f;
            color = (Integer) MainActivity.argbEvaluator.evaluate(fraction, colorStops[0], colorStops[1]);
        }
        else {
            fraction = (temp - 50) / 50.0f;
            color = (Integer) MainActivity.argbEvaluator.evaluate(fraction, colorStops[1], colorStops[2]);
        }
        if (brightness > 2) {
            // Brightness 60 gives alpha 215, and brightness 100 gives 255. Above 100 the alpha
            // would exceed one byte.
            int alpha = 155 + (int)((100.0f * (brightness / 100.0f)));
            return (alpha << 24) | color;
        } else return 0;
    }

    /**
     * Computes a color value from warm/cool levels for display on the scene button.
     *
     * @param warmMax warm color level
     * @param coolMax cool color level
     * @return an ARGB color integer, or 0 if warmMax &le; 2
     */
    @SuppressLint("RestrictedApi")
    private int colorForLevel(int warmMax, int coolMax) {
        float fraction;
        int color;
        if (coolMax <= 50) {
            fraction = coolMax / 50.0f;
            color = (Integer) MainActivity.argbEvaluator.evaluate(fraction, colorStops[0], colorStops[1]);
        }
        else {
            fraction = (coolMax - 50) / 50.0f;
            color = (Integer) MainActivity.argbEvaluator.evaluate(fraction, colorStops[1], colorStops[2]);
        }
        if (warmMax > 2) {
            int alpha = 155 + (int)((100.0f * (warmMax / 100.0f)));
            return (alpha << 24) | color;
        } else return 0;
    }

    /**
     * If a timer command is pending, restores the color state to the value
     * saved before that command and clears the pending flag.
     */
    private void flushPendingState() {
        // The flag is cleared before restoring, so a second call does nothing.
        if (pendingSend) {
            pendingSend = false;
            colorState.setPackedValue(lastSentValue);
        }
    }

    /**
     * Initializes the dialog's state — inflates the layout, resolves
     * device/group, loads scene state, and clamps the initial color values.
     */
    @SuppressLint({"InflateParams"})
    private void initState() {
        device = colorState.getNode();
        group = colorState.getGroup();
        loadSceneState();
        dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pic_selection_colortemperature, null);
        // "audio" is the value of Context.AUDIO_SERVICE.
        audioManager = (AudioManager) requireActivity().getSystemService("audio");
        // Clamps brightness to 100 and the temperature half of the low byte to 100 (stored as
        // 200). This keeps the alpha in getCurrentColor at or below 255. For example, a low byte
        // of 230 reads as 115 and is reset to 200.
        colorState.setPackedValue(colorState.getStoredColor());
        // Requires sceneIndex, loaded above, to be within 0–3.
        lastSentValue = sceneColorValues[sceneIndex];
        if (colorState.getBrightness() > 100) {
            colorState.setThirdByte(100);
        }
        colorState.setSecondByte(0);
        if (((colorState.getLowByte() & 0xfe) >> 1) > 100) {
            colorState.setLowByte(200);
        }
        fanActionStrings = getResources().getStringArray(R.array.fanActions);
        onOffStrings = getResources().getStringArray(R.array.onOffString);
    }

    /**
     * Subscribes to node status notifications so the dialog can update
     * power/timer UI when the mesh reports state changes.
     */
    private void registerStatusListener() {
        // Kept in a field so OK and Cancel can remove the same observer.
        statusObserver = this::onStatusChanged;
        // LiveData delivers its current value to a new observer. Clearing it first means that
        // first delivery is null, which onStatusChanged drops, so an old status is not replayed
        // into this dialog.
        MainActivity.nodeController.keyLive.setValue(null);
        MainActivity.nodeController.keyLive.observe(this, statusObserver);
    }

    /**
     * Routes status notifications only when data is present.
     *
     * @param data raw status bytes or null
     */
    private void onStatusChanged(byte[] data) {
        if (data == null) return;
        onStatusReceived(data);
    }

    @Override
    public void onTimerSet(int hours, int minutes, boolean enabled, int mode, boolean silent) {
        // This is the only caller of sendState(false).
        if (silent) {
            fanSpeed = hours;
            levelValue = minutes;
            countdownOn = enabled;
            lightMode = mode;
            commandMode = 1;
            sendState(false);
        }
        else {
            timerActiveButton.setImageResource(timerEnabled ? R.drawable.ic_countdown_on : R.drawable.ic_countdown_off);
            fanSpeed = savedHours;
            levelValue = savedMinutes;
            countdownOn = timerEnabled;
            lightMode = savedMode;
        }
    }

    /**
     * Called when a color temperature configuration is confirmed for a scene.
     * Updates the scene button color, persists to SharedPreferences, and
     * re-selects the scene for sending.
     *
     * @param sceneIndex  the scene index that was edited
     * @param warmMax     selected warm color level
     * @param coolMax     selected cool color level
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onSettingsConfirmed(int sceneIndex, int warmMax, int coolMax) {
        int newColor = colorForLevel(warmMax, coolMax);
        // For example, warm 80 and cool 25 pack to (80 << 16) | 50 = 5242930.
        int packed = (warmMax << 16) | (coolMax << 1);
        sceneButtonOverlays[sceneIndex].setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        // apply writes asynchronously. The in-memory cache on the next line is what selectScene
        // actually sends.
        MainActivity.prefs.edit().putInt(String.format("%s%d", sceneKeyPrefix, sceneIndex), packed).apply();
        sceneColorValues[sceneIndex] = packed;
        // Resends the edited scene at once and makes it the selected scene.
        selectScene(sceneButtonOverlays, sceneIndex);
        busy = false;
    }

    @SuppressWarnings("NonConstantResourceId")
    private void onOkClick(View view) {
        // Stops status updates before saving, so none can change featureOn while it is copied
        // below.
        MainActivity.nodeController.keyLive.removeObserver(statusObserver);
        MainActivity.prefs.edit().putInt(modeKey, modeIndex).apply();
        MainActivity.prefs.edit().putInt(sceneIndexKey, sceneIndex).apply();
        // Runs before the comparisons below, so a pending timer payload in colorState is replaced
        // by the colour before anything is saved.
        flushPendingState();
        boolean saved = false;
        if (group != null) {
            group.checked = ModenControlCommands.featureOn;
            // Writes and requests a backup only when the colour actually changed.
            if (group.meshNode.getColor() != group.getPackedValue()){
                group.meshNode.setColor(group.getPackedValue());
                MainActivity.meshViewModel.getMeshRepository().getMeshController().updateGroup(group.getMeshNode());
                saved = true;
            }
            MainActivity.nodeController.updateParentGroup(group);
            MainActivity.nodeController.updateGroupMembers(group);
        }
        else {
            device.checked = ModenControlCommands.featureOn;
            device.setHighlight(false, 0);
            if (device.node.getColor() != device.getPackedValue()) {
                device.node.setColor(device.getPackedValue());
                MainActivity.meshViewModel.getMeshRepository().getMeshController().updateNode(device.getNode());
                saved = true;
            }
            MainActivity.nodeController.refreshGroupStates(device);
        }
        if (saved) {
            MeshHomeController.requestBackup();
        }
        // The target fragment must implement ColorTempSceneCallback, or this cast throws.
        if (getTargetFragment() != null) {
            ((ColorTempSceneCallback) getTargetFragment()).onSceneConfirmed(requestCode);
        }
        dismiss();
    }

    @SuppressWarnings("NonConstantResourceId")
    private void onCancelClick(View view) {
        MainActivity.nodeController.keyLive.removeObserver(statusObserver);
        if (group != null) {
            group.checked = ModenControlCommands.featureOn;
            MainActivity.nodeController.updateParentGroup(group);
            MainActivity.nodeController.updateGroupMembers(group);
        }
        else {
            device.checked = ModenControlCommands.featureOn;
            MainActivity.nodeController.refreshGroupStates(device);
        }
        if (getTargetFragment() != null) {
            ((ColorTempSceneCallback) getTargetFragment()).onSceneCancelled(requestCode);
        }
        dismiss();
    }

    @SuppressWarnings("unused")
    private void onSceneClick(int index, View v) {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        selectScene(sceneButtonOverlays, index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // initState must run first because it inflates dialogView. setupViews then needs
        // dialogBuilder for the custom title. It sends power on before setupSceneButtons restores
        // the saved mode.
        initState();
        dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog);
        dialogBuilder.setView(dialogView);
        // Back and outside taps do not dismiss the dialog, so it closes only through OK or Cancel,
        // which both remove the observer.
        setCancelable(false);
        setupViews();
        bindButtons();
        setupSceneButtons();
        registerStatusListener();
        return super.onCreateDialog(savedInstanceState);
    }
}
