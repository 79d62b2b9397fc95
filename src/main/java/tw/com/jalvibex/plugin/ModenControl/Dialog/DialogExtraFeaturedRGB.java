/*
 * Runs a full-screen dialog that controls one mesh node or one mesh group, both taken from the
 * static NodeWrapper that newInstance fills, in three modes: direct RGB or colour-temperature
 * control, nine preset scenes, and a music player whose FFT data is turned into colours streamed
 * to the light. UI handlers edit the wrapper's packed value and call sendState. sendState either
 * sends a power/colour command or overwrites the packed value with timer settings, and
 * commitPendingColor later puts the colour back. Status frames arrive through the keyLive observer
 * and update the power and timer display. onCreateDialog must run loadSettings before
 * setupSceneButtons, which reads the scene colours and preference keys that loadSettings builds.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.button.MaterialButton;
import com.rtugeek.android.colorseekbar.widget.KBubbleSeekBar;

import de.hdodenhof.colorpicker.ColorPickerView;

import java.util.List;
import java.util.Objects;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse.ACTimerDialog;
import tw.com.jalvibex.plugin.ModenControl.Dialog.Rhythm.MusicVisualizer;
import tw.com.jalvibex.plugin.ModenControl.Dialog.Rhythm.Song;
import tw.com.jalvibex.plugin.ModenControl.Dialog.Rhythm.SongAdapter;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.MeshNode;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.node.NodeWrapper;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

/**
 * Implements four listener interfaces so that child dialogs can report back. RgbColorDialog
 * returns free-colour scenes, ColorTemperatureDialog returns colour-temperature scenes,
 * ACTimerDialog returns timer settings, and SongAdapter reports song taps.
 */
@SuppressLint("NonConstantResourceId")
public class DialogExtraFeaturedRGB extends BaseDialogFragment implements RgbColorDialog.OnColorConfirmedListener, ColorTemperatureDialog.HueDialogListener, ACTimerDialog.TimerListener, SongAdapter.OnSongClickListener {
    /**
     * Holds the nine scene preview images. Indices 0 to 2 are the colour-temperature scenes and 3
     * to 8 are the free-colour scenes. Index 8 holds scene6_btn itself, because the overlay id
     * list names that button rather than a separate overlay.
     */
    private ImageButton[] sceneOverlayButtons;
    private ImageView titleImage;
    /**
     * Header button with two roles: it opens the timer dialog outside music mode and toggles sound
     * inside music mode.
     */
    private ImageView realtimePlay;
    /**
     * Shows the timer as HH:MM while a status frame reports the timer on, and is hidden otherwise.
     */
    TextView remainingText;
    /**
     * Shown only in the RGB sub-mode; onMode0Click swaps it with ct_controls_container.
     */
    @BindView(R.id.rgb_controls_container)
    View rgb_controls_container;
    @BindView(R.id.ct_controls_container)
    View ct_controls_container;
    private SeekBar songSeekBar;
    private ImageView playButton, prevButton, nextButton;
    // 顯示歌曲節奏的Image bars
    private final ImageView[] rhythmBars = {null, null, null, null, null, null};
    private TextView timeText;
    /**
     * Brightness slider for the colour-temperature sub-mode; its value is applied only when the
     * finger is lifted.
     */
    @BindView(R.id.ctsb1)
    KBubbleSeekBar ctSeekBarBright;
    /**
     * Temperature slider; each step is stored doubled in the low byte of the packed value.
     */
    @BindView(R.id.ctsb2)
    KBubbleSeekBar ctSeekBarTemperature;
    /**
     * Tinted with the current picked colour at half alpha.
     */
    @BindView(R.id.pickedColor_overlay)
    ImageView pickedColorOverlay;
    private RecyclerView songList;
    private AudioManager audioManager;
    /**
     * Static, so the last newInstance call sets it for every instance; it is handed back to the
     * target fragment through SceneCallback.
     */
    private static int requestCode;
    @BindView(R.id.rgb_ct_container)
    View rgb_ct_container;
    /**
     * Packed colour-temperature scene values, with brightness in bits 16 to 23 and temperature
     * shifted left by one in the low byte. For example, 0x640050 decodes to brightness 0x64 = 100
     * and temperature 0x50 >> 1 = 40. loadSettings and onSettingsConfirmed overwrite these entries
     * with saved values.
     */
    private final int[] defaultColors = {0x640000, 0x640050, 0x6400C8};
    /**
     * Index 0 is the RGB/CW toggle, 1 is the scene mode and 2 is the music mode.
     */
    private final MaterialButton[] modeButtons = {null, null, null};
    /**
     * Bound to the looper of the thread that builds the fragment; requireNonNull throws if that
     * thread has none. It drives the 100 ms progressUpdater loop.
     */
    Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    /**
     * Index 0 is the scene frame, shown by mode 1. Index 1 is the RGB/CT container, shown by mode
     * 0. Index 2 is the music view, shown by mode 2.
     */
    View[] modeViews = {null, null, null};
    /**
     * colorMode is 0 for direct control and music, or 1 for scenes. Both colorMode and sceneIndex
     * are saved on OK under modeKey and sceneKey.
     */
    int colorMode, sceneIndex;
    /**
     * Preference keys built by loadSettings from the network id and the node or group address.
     */
    String modeKey, colorKeyPrefix, sceneKey;
    /**
     * Last value used in each sub-mode, so switching between RGB and CW restores the colour the
     * user left there.
     */
    private int rgbColor, ctColor;
    private SharedPreferences prefs;
    /**
     * Null whenever no song is loaded; releasePlayer resets it to null, and most music paths check
     * it.
     */
    MediaPlayer mediaPlayer = null;  // 音樂播放器
    Visualizer fftVisualizer = null;  // 音樂節奏分析器
    Long lastFftTime;
    /**
     * Bit 0 of the packed low byte marks the kind of colour: set means RGB, clear means colour
     * temperature, and this flag follows that split.
     */
    private boolean rgbMode = true;
    // 解析音樂節奏
    MusicVisualizer musicVisualizer;
    private List<Song> songs = null; // 播放器的播放清單
    private SongAdapter songAdapter;
    /**
     * Index into songs; next and previous wrap it around modulo the list size.
     */
    private int selectedSong;
    @BindView(R.id.rhythmL0)
    ImageView rhythmL0;
    @BindView(R.id.rhythmL1)
    ImageView rhythmL1;
    @BindView(R.id.rhythmL2)
    ImageView rhythmL2;
    @BindView(R.id.rhythmL3)
    ImageView rhythmL3;
    @BindView(R.id.rhythmL4)
    ImageView rhythmL4;
    @BindView(R.id.rhythmL5)
    ImageView rhythmL5;
    @BindView(R.id.ColorPickerView)
    ColorPickerView colorPickerView;
    @BindView(R.id.rhythmColorViewContainer)
    View rhythmColorViewContainer;
    @BindView(R.id.scene6_btn)
    ImageButton scene6_btn;
    /**
     * Blocks a second scene editor from opening until onColorConfirmed or onSettingsConfirmed
     * clears it.
     */
    private boolean longClickBusy;
    /**
     * True after a user pause or the end of a song. When it is set, updateProgress keeps
     * re-sending the current colour instead of restarting playback.
     */
    private boolean paused;
    /**
     * Toggled by a title tap in music mode to show or hide the rhythm colour panel.
     */
    private boolean panelVisible = true;
    /**
     * The savedTimer fields are the values sendState(false) packs into the timer command.
     * onTimerSet fills them from either the dialog or the last status frame.
     */
    private int savedTimerHour;
    private int savedTimerMinute;
    private boolean savedTimerOn;
    private int savedTimerFlag;
    /**
     * Shifted left by two and ORed with 0x80 to form the address sent with a timer command;
     * onTimerSet sets it to 1.
     */
    private int timerOption;
    @SuppressLint("StaticFieldLeak")
    private static NodeWrapper nodeWrapper;
    /**
     * When true, the player volume drops to 0.001 and sendColorToNode sends the fixed 0xFFCC33
     * instead of the audio-driven colour.
     */
    private boolean soundOn = true;
    /**
     * Reposts itself every 100 ms through updateProgress until releasePlayer removes it.
     */
    Runnable progressUpdater = () -> updateProgress();
    private MeshGroup group;
    private NodeDisplayState displayNode;
    private View dialogView;
    /**
     * hour, minute, timerOn and timerFlag hold the timer as decoded from the last accepted status
     * frame.
     */
    private int hour;
    private int minute;
    /**
     * Colour that commitPendingColor writes back after a timer command has overwritten the packed
     * value.
     */
    private int savedColor;
    private boolean timerOn;
    private Observer<byte[]> byteObserver;
    private int timerFlag;
    /**
     * Nine entries. Entries 0 to 2 are ARGB previews computed from the colour-temperature scenes;
     * entries 3 to 8 are RGB scene colours with bit 0 set.
     */
    private int[] sceneColors;
    /**
     * Set after a timer send so that the next commitPendingColor restores savedColor before the
     * colour is used again.
     */
    private boolean colorChanged;
    private String[] fanActions, onOffStrings;

    /**
     * Needs the song list's measured size, so it runs through runAfterLayout. It copies that size
     * onto the rhythm colour container, lays out the bars inside it, and shows it only once sized.
     */
    private void updateSongListSize() {
        int width = songList.getMeasuredWidth(); // 歌曲列表的寬度
        int height = songList.getMeasuredHeight(); // 歌曲列表的高度
        rhythmColorViewContainer.getLayoutParams().height=height;
        rhythmColorViewContainer.getLayoutParams().width=width;
        layoutRhythmBars(width, height);
        rhythmColorViewContainer.setVisibility(View.VISIBLE);  // Now safe to show
    }

    /**
     * The mask 0xFFFEFF clears bit 8, the flag sendState(true) ORs in, so the overlay shows the
     * pure colour. For example, 0x123556 becomes 0x123456.
     */
    private void updatePickedColor() {
        colorPickerView.setInitialColor(nodeWrapper.getPackedValue());
        int color1 = nodeWrapper.getPackedValue();
        pickedColorOverlay.setColorFilter(0x80000000 | (color1 & 0xFFFEFF), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeWhenLost(nodeWrapper == null);
    }

    /**
     * Also runs when music mode is entered or left through releasePlayer(true), so soundOn flips
     * each time. Starting from true, entering music turns it false, which gives full volume and
     * audio-driven colours.
     */
    private void toggleSound() {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        soundOn=!soundOn;
        int resId = soundOn ? R.drawable.ic_sound_on : R.drawable.ic_sound_off;
        realtimePlay.setImageResource(resId);
    }

    /**
     * Does nothing while disconnected. Otherwise it forces bit 0 on to mark the value as RGB; for
     * example, intensity 0x204060 is sent as 0x204061. It sends the fixed 0xFFCC33 while soundOn
     * is true.
     */
    private void sendColorToNode(int intensity) {
        if (!MainActivity.connected) return;
        final int value = soundOn ? 0xFFCC33 : intensity | 1;
        nodeWrapper.setPackedValue(value);
        if (displayNode != null) {
            ModenControlCommands.sendNodeOnOffUnacked(displayNode, ModenControlCommands.featureOn);
        } else {
            ModenControlCommands.sendGroupOnOff(group, ModenControlCommands.featureOn);
        }
    }

    /**
     * Returns on null, which observeNotifications sets as the initial value, so that reset is
     * never treated as a status frame.
     */
    private void onStatusBytes(byte[] data) {
        if (data == null) return;
        Log.d("DDD", "myExtraObserver");
        applyStatus(data,true);
    }

    /**
     * With fade true, it sets bit 8 on the current colour and sends it, unacknowledged to the node
     * or as a group on/off. With fade false, it replaces the packed value and address with a timer
     * command. colorChanged then asks commitPendingColor to restore the colour that was saved
     * first.
     */
    private void sendState(boolean fade) {
        if (fade) {
            nodeWrapper.setPackedValue(nodeWrapper.getPackedValue()|0x100);
            if (displayNode != null) {
                ModenControlCommands.sendNodeOnOffUnacked(displayNode, ModenControlCommands.featureOn);
            } else {
                ModenControlCommands.sendGroupOnOff(group, ModenControlCommands.featureOn);
            }
            colorChanged = false;
            Log.d("DDD.sent", nodeWrapper.getAddressString());
        } else {
            // ─── timer-config branch ──────────────────────────────────────
            savedColor=nodeWrapper.getPackedValue();
            // Pack minute and timer flags into the top byte, hour into the next one
            int flags = (savedTimerOn ? 1 : 0) << 1  // bit1
                    | savedTimerFlag;                  // bit0
            // The minute fills bits 2 to 7 of the top byte, so it must stay below 64. For example,
            // 30 minutes with the timer on and flag 0 gives (30 << 2) | 2 = 0x7A.
            int f = (savedTimerMinute << 2) | flags;        // bits2..7
            // Continuing the example with hour 2 gives 0x7A020000. After the address byte below is
            // ORed in, a group whose first member is 0x0105 yields 0x7A020500.
            int b4 = (f << 24) | (savedTimerHour << 16);
            // For a group, this takes the low byte of the first member's unicast address, so the
            // group needs at least one member; a single node uses 0.
            int unida = group != null?group.getMembers().get(0).node.getUnicastAddress() & 0xFF:0;
            b4|=unida<<8;
            nodeWrapper.setPackedValue(b4);
            // With timerOption 1, this gives (1 << 2) | 0x80 = 0x84.
            nodeWrapper.setAddress((timerOption << 2) | 0x80);

            boolean success;
            if(displayNode != null) {
                success = ModenControlCommands.sendNodeFade(displayNode,11, true,true);
            } else {
                success = ModenControlCommands.sendGroupFade(group,11, true,true);
            }
            // A false return from the send triggers an error toast and a spoken message.
            if (!success) {
                String bValue = getString(R.string.mesg_operation_too_fast);
                ToastHelper.show(bValue, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
                MainActivity.speakIfEnabled(bValue);
            }
            colorChanged = true;
            Log.d("DDD.sentT", nodeWrapper.getAddressString());
        }
    }

    /**
     * Sizes the bars from the smaller side of the container. For example, a side of 300 gives a
     * centre of 120, bars of 87, and a circle radius of 104 after truncation. The visualizer
     * receives the same unrounded sizes.
     */
    private void layoutRhythmBars(int containerWidth, int containerHeight) {
        float side = Math.min(containerWidth, containerHeight);

        float centerSize = side * 0.403F;    // first bar size
        float barSize = side * 0.292F; // size of the other bars
        float barRadius = (centerSize + barSize) / 2f; // circle radius of the other bars

        // Tell the visualizer about the bar sizes
        musicVisualizer.setSizes(centerSize, barSize, barRadius);
        // === Size the first bar ===
       rhythmBars[0].getLayoutParams().width = rhythmBars[0].getLayoutParams().height = (int) centerSize;
        // circleRadius only has an effect on bars that the layout places with a circular
        // constraint.
        for (int barIndex = 1; barIndex < rhythmBars.length; barIndex++) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rhythmBars[barIndex].getLayoutParams();
            params.circleRadius = (int) barRadius;
            params.width = params.height = (int) barSize;
        }
    }

    /**
     * Marks playback as paused and moves on through the next button, which wraps from the last
     * song back to the first.
     */
    private void onSongCompleted(MediaPlayer mp) {
        paused = true;
        fftVisualizer.setEnabled(false);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        nextButton.performClick();
    }

    /**
     * Both sliders act only on release. Each one first restores any colour a timer send overwrote,
     * then writes its byte, saves the result as ctColor, recolours its bubble and sends with fade.
     */
    private void setupBrightnessSeekBars() {

        ctSeekBarBright.setOnProgressChangedListener(new KBubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
            }

            @Override
            public void getProgressOnActionUp(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                commitPendingColor();
                nodeWrapper.setThirdByte(progress);
                ctColor = nodeWrapper.getPackedValue();
                ctSeekBarBright.setBubbleColor(bubbleColor());
                sendState(true);
            }

            @Override
            public void getProgressOnFinally(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
        ctSeekBarTemperature.setOnProgressChangedListener(new KBubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
            }

            @Override
            public void getProgressOnActionUp(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                commitPendingColor();
                // Doubling keeps bit 0 clear, the colour-temperature marker. For example, progress
                // 40 becomes low byte 0x50.
                nodeWrapper.setLowByte(progress <<1);
                ctColor = nodeWrapper.getPackedValue();
                ctSeekBarTemperature.setBubbleColor(bubbleColor());
                sendState(true);
            }

            @Override
            public void getProgressOnFinally(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
            }
        });
    }

    private void setupColorPicker() {
        TextView colorHexText = dialogView.findViewById(R.id.colorHex);
        colorPickerView.setOnlyUpdateOnTouchEventUp(true);  // ensures onChange only fires on touch-up
        colorPickerView.subscribe((newColor, fromUser, finalPick) -> onColorPicked(colorHexText,newColor, fromUser, finalPick));
    }

    /**
     * The visualizer is enabled before start so that FFT captures are active from the first
     * frames.
     */
    private void onPlayClicked(View v) {
        if (mediaPlayer.isPlaying()) {                 // ---------- 暫停播放 -----------
            mediaPlayer.pause();
            paused=true;
            playButton.setImageResource(android.R.drawable.ic_media_play);
        } else {                                  // ---------- 開始播放 -----------
            fftVisualizer.setEnabled(true);
            mediaPlayer.start();
            paused=false;
            playButton.setImageResource(android.R.drawable.ic_media_pause);
        }
    }
    /**
     * Runs every 100 ms. It applies the sound volume and updates the seek bar and time while
     * playing, and pauses playback when the connection drops. While not playing, it works through
     * the MainActivity resync flags in order: a countdown restart, the start of the code sequence
     * after reaching the target proxy, and finally resuming or re-sending the colour.
     */
    private void updateProgress() {
        if (mediaPlayer!=null) {
            mediaPlayer.setVolume(
                    soundOn?0.001F:1.0F, soundOn?0.001F:1.0F);
            if (mediaPlayer.isPlaying()) {
                songSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                timeText.setText(musicVisualizer.formatTime(mediaPlayer.getCurrentPosition()));
                // A lost connection pauses playback and sets the flags that make a later tick
                // restart the code sequence once the link is back.
                if (!MainActivity.connected) {
                    mediaPlayer.pause();
                    MainActivity.awaitingTargetProxy=true;
                    MainActivity.codeSequenceSent = false;
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                }
            } else {
                if (MainActivity.connected && MainActivity.resyncPending) {
                    // Counts down once per 100 ms tick; the sequence restarts only on the tick
                    // where the counter reaches exactly zero.
                    if (--MainActivity.resyncCountdown == 0) {
                        MainActivity.resyncPending=false;
                        paused=false;
                        MainActivity.codeSequenceSent=false;
                        // A group passes its own address (the meshNode packed value), and a single
                        // node passes 0.
                        if (group==null) ModenControlCommands.startCodeSequence(0);
                        else ModenControlCommands.startCodeSequence(group.meshNode.getPackedValue());
                    }
                } else if (MainActivity.awaitingTargetProxy && !MainActivity.awaitingDisconnect && MainActivity.connected) {
                    MainActivity.awaitingTargetProxy=false;
                    MainActivity.resyncPending=false;
                    if (group==null) ModenControlCommands.startCodeSequence(0);
                    else ModenControlCommands.startCodeSequence(group.meshNode.getPackedValue());
                } else if (MainActivity.codeSequenceSent) {
                    // While paused, the colour is re-sent on every tick. Otherwise, playback
                    // resumes as soon as the code sequence is marked sent.
                    if (paused) sendColorToNode(nodeWrapper.getPackedValue());
                    else {
                        fftVisualizer.setEnabled(true);
                        mediaPlayer.start();
                        playButton.setImageResource(android.R.drawable.ic_media_pause);
                    }
                }
            }
        }
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Accepts only 7-byte frames. Bytes 0 and 1 hold the big-endian source address. Byte 6 bit 0
     * is power and bit 2 marks a timer command. Byte 2 holds the minute in bits 2 to 7, timer-on
     * in bit 1 and the flag in bit 0. The low five bits of byte 3 hold the hour.
     */
    @SuppressLint("DefaultLocale")
    private void applyStatus(byte[] data, boolean check) {
        if (data == null || data.length != 7) return;

        if (check) {
            int src = ((data[0]&0xFF) << 8) | (data[1]&0xFF);
            NodeDisplayState n = ModenControlCommands.nodesByAddress.get(src);
            if (group != null) {
                // A group accepts frames only from its members; a single node accepts only the
                // identical NodeDisplayState object.
                if (n==null || !group.getMembers().contains(n)) return;
            } else if (n!=displayNode) return;
        }

        int value = data[6]&0b00000100;
        value >>= 2;
        ModenControlCommands.featureOn=(data[6]&1) != 0;
        updatePowerIcon(false);

        // For example, data[2] = 0x7A decodes to minute 30, timer on and flag 0, and data[3] =
        // 0x02 decodes to hour 2.
        minute =(data[2]&0b11111100)>>2;
        hour = data[3]&0b00011111;

        timerFlag = data[2]&1;
        timerOn = (data[2]&2)!=0;
        // Passing false only refreshes the countdown icon and copies the fields just decoded into
        // the savedTimer fields; nothing is sent.
        onTimerSet(hour, minute, timerOn, timerFlag,false);
        if (timerOn) {
            remainingText.setText(String.format("%02d:%02d",hour,minute));
            remainingText.setVisibility(View.VISIBLE);
        } else {
            remainingText.setVisibility(View.INVISIBLE);
        }

        // Spoken feedback is given only for frames with the timer-command bit set.
        if (value==1) {
            MainActivity.speakIfEnabled(fanActions[1] + (timerOn?onOffStrings[1]:onOffStrings[0]));
            Log.d("DDD","CMD_TIMER");
        }

    }

    /**
     * The songs list always holds at least the built-in song, so the modulo never divides by zero.
     * For example, with 3 songs, index 2 advances to 0.
     */
    private void onNextClicked(View v) {
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        fftVisualizer.setEnabled(false);
        selectedSong = (selectedSong + 1) % songs.size();
        songAdapter.setSelectedPosition(selectedSong);
        songList.smoothScrollToPosition(selectedSong);
        startSong();
    }

    private void onPrevClicked(View v) {
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        fftVisualizer.setEnabled(false);
        // Adding the size keeps the result non-negative. For example, with 3 songs, (0 - 1 + 3) %
        // 3 = 2.
        selectedSong = (selectedSong - 1 + songs.size()) % songs.size();
        songAdapter.setSelectedPosition(selectedSong);
        songList.smoothScrollToPosition(selectedSong);
        startSong();
    }

    /**
     * The observer is removed first so that no status frame changes state during teardown.
     * Restoring any timer-overwritten colour before the comparison keeps timer data from being
     * saved as the colour. The mesh database is updated, and a backup requested, only when the
     * stored colour differs.
     */
    private void onOkClicked(View v) {
        MainActivity.nodeController.keyLive.removeObserver(byteObserver);
        prefs.edit().putInt(modeKey, colorMode).apply();
        prefs.edit().putInt(sceneKey, sceneIndex)
                .apply();

        commitPendingColor();
        boolean changed=false;
        if (group!=null) {
            // The list's checked state mirrors the last known power state, whether it was set by
            // the user or reported by the device.
            group.checked= ModenControlCommands.featureOn;
            if (group.meshNode.getColor()!=group.getPackedValue()) {
                group.meshNode.setColor(group.getPackedValue());
                MainActivity.meshViewModel.getMeshRepository().getMeshController().updateGroup(group.getMeshNode());
                changed=true;
            }
            MainActivity.nodeController.updateGroupMembers(group);
            MainActivity.nodeController.updateParentGroup(group);
        } else {
            displayNode.checked= ModenControlCommands.featureOn;
            displayNode.setHighlight(false,0);
            if (displayNode.node.getColor()!=displayNode.getPackedValue()) {
                displayNode.node.setColor(displayNode.getPackedValue());
                MainActivity.meshViewModel.getMeshRepository().getMeshController().updateNode(displayNode.getNode());
                changed=true;
            }
            MainActivity.nodeController.refreshGroupStates(displayNode);
        }
        if (changed) MeshHomeController.requestBackup();

        // If this was opened from a Fragment, let that Fragment know "OK" was pressed
        if (getTargetFragment() != null) {
            // The target fragment must implement SceneCallback; otherwise the cast throws.
            releasePlayer(false);
            ((SceneCallback) getTargetFragment()).onSceneConfirmed(requestCode);
        }
        MainActivity.codeSequenceSent = false;
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dismiss();
    }

    /**
     * Keeps whatever the light was last sent and saves neither mode, scene nor colour; it only
     * syncs the checked state and notifies the target fragment.
     */
    private void onCancelClicked(View v) {
        MainActivity.nodeController.keyLive.removeObserver(byteObserver);
        if (group!=null) {
            group.checked= ModenControlCommands.featureOn;
            MainActivity.nodeController.updateGroupMembers(group);
            MainActivity.nodeController.updateParentGroup(group);
        } else {
            displayNode.checked= ModenControlCommands.featureOn;
            MainActivity.nodeController.refreshGroupStates(displayNode);
        }
        if (getTargetFragment() != null) {
            releasePlayer(false);
            ((SceneCallback) getTargetFragment()).onSceneCancelled(requestCode);
        }
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MainActivity.codeSequenceSent = false;
        dismiss();
    }

    /**
     * Runs once after layout. For example, a measured height of 500 becomes 450.
     */
    private void adjustCtHeight() {
        int height = rgb_ct_container.getMeasuredHeight();
        rgb_ct_container.getLayoutParams().height= (int)(height*0.90F);
    }

    private void onCtSceneClick(int index, View v) {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        selectScene(index);
    }

    /**
     * Decodes the saved packed value for this scene into the editor's start values. For example,
     * the default 0x640050 opens the editor at brightness 100 and temperature 40. The result comes
     * back through onSettingsConfirmed.
     */
    private boolean onCtSceneLongClick(int index, View v) {
        if (longClickBusy) return true;
        longClickBusy=true;
        int packedRgb = prefs.getInt(String.format("%s%d", colorKeyPrefix, index), defaultColors[index]);
        int brightnessVal = (packedRgb >> 16) & 0xFF;
        int temperatureVal = (packedRgb & 0xFF) >> 1;
        ColorTemperatureDialog.newInstance(dialogTitle, "", index, brightnessVal, temperatureVal, true).showFor(this);
        return true;
    }

    private void onRgbSceneClick(int index, View v) {
            audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
            selectScene(index);
    }

    /**
     * The result returns through onColorConfirmed, which saves the new colour and selects the
     * scene.
     */
    private boolean onRgbSceneLongClick(int index, View v) {
        if (longClickBusy) return true;
        longClickBusy=true;
        RgbColorDialog.newInstance(dialogTitle, "", sceneColors[index], index).showFor(this);
        return true;
    }

    /**
     * The button toggles between RGB and CW on every press, so repeated clicks alternate the
     * sub-mode. Stopping music through releasePlayer(true) also flips soundOn and resets the
     * header icon, but only when a player exists. Updating savedColor keeps commitPendingColor
     * from restoring the other sub-mode's colour.
     */
    private void onMode0Click(View v) {
        commitPendingColor();
        modeButtons[0].setSelected(true);
        releasePlayer(true);
        if (rgbMode) {
            rgbMode = false;
            nodeWrapper.setPackedValue(ctColor);
            savedColor=ctColor;
            rgb_controls_container.setVisibility(View.INVISIBLE);
            ct_controls_container.setVisibility(View.VISIBLE);
            modeButtons[0].setText(Html.fromHtml("<font color=#AAABAF>RGB/</font><font color=#FFCD00>CW</font>"));
            syncSliders();
        } else {
            rgbMode = true;
            nodeWrapper.setPackedValue(rgbColor);
            savedColor=rgbColor;
            rgb_controls_container.setVisibility(View.VISIBLE);
            ct_controls_container.setVisibility(View.INVISIBLE);
            modeButtons[0].setText(Html.fromHtml("<font color=#FFCD00>RGB</font><font color=#AAABAF>/CW</font>"));
            updatePickedColor();
        }
        colorMode=0;
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        modeViews[0].setVisibility(View.GONE);
        modeViews[2].setVisibility(View.GONE);
        modeViews[1].setVisibility(View.VISIBLE);
        modeButtons[0].setTextColor(getResources().getColor(R.color.nordicSun));
        modeButtons[0].setStrokeColorResource(R.color.nordicSun);
        modeButtons[1].setTextColor(getResources().getColor(R.color.lightGrey));
        modeButtons[1].setStrokeColorResource(R.color.lightGrey);
        modeButtons[2].setTextColor(getResources().getColor(R.color.lightGrey));
        modeButtons[2].setStrokeColorResource(R.color.lightGrey);
    }

    /**
     * Re-applying the saved scene index sends that scene's colour straight away.
     */
    private void onMode1Click(View v) {
        commitPendingColor();
        modeButtons[0].setSelected(false);
        releasePlayer(true);
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        modeViews[0].setVisibility(View.VISIBLE);
        modeViews[1].setVisibility(View.GONE);
        modeViews[2].setVisibility(View.GONE);
        modeButtons[0].setText(Html.fromHtml("<font color=#AAABAF>RGB</font>/<font color=#AAABAF>CW</font>"));
        modeButtons[0].setTextColor(getResources().getColor(R.color.lightGrey));
        modeButtons[0].setStrokeColorResource(R.color.lightGrey);
        modeButtons[1].setTextColor(getResources().getColor(R.color.nordicSun));
        modeButtons[1].setStrokeColorResource(R.color.nordicSun);
        modeButtons[2].setTextColor(getResources().getColor(R.color.lightGrey));
        modeButtons[2].setStrokeColorResource(R.color.lightGrey);
        colorMode=1;
        selectScene(sceneIndex);
    }

    /**
     * Stores colorMode 0, so a dialog closed in music mode reopens in direct-control mode. Every
     * click rebuilds the music panel and restarts the first song.
     */
    private void onMode2Click(View v) {
        commitPendingColor();
        modeButtons[0].setSelected(false);
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        modeViews[0].setVisibility(View.GONE);
        modeViews[1].setVisibility(View.GONE);
        modeViews[2].setVisibility(View.VISIBLE);
        modeButtons[0].setText(Html.fromHtml("<font color=#AAABAF>RGB</font>/<font color=#AAABAF>CW</font>"));
        modeButtons[0].setTextColor(getResources().getColor(R.color.lightGrey));
        modeButtons[0].setStrokeColorResource(R.color.lightGrey);
        modeButtons[1].setTextColor(getResources().getColor(R.color.lightGrey));
        modeButtons[1].setStrokeColorResource(R.color.lightGrey);
        modeButtons[2].setTextColor(getResources().getColor(R.color.nordicSun));
        modeButtons[2].setStrokeColorResource(R.color.nordicSun);
        colorMode=0;
        setupMusicPanel();
    }

    private void onPowerClick(View v) {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        updatePowerIcon(true);
    }

    /**
     * Outside music mode, this only refreshes the countdown display. In music mode, it shows or
     * hides the rhythm panel and advances the visualizer phase each time the panel reappears.
     */
    private void onTitleClick(View v) {
        if (modeViews[2].getVisibility()!=View.VISIBLE) updateCountdownUi();
        else {
            panelVisible = !panelVisible;
            rhythmColorViewContainer.setVisibility(panelVisible ? View.VISIBLE : View.INVISIBLE);
            if (panelVisible) musicVisualizer.advancePhase();
        }

    }

    /**
     * Does nothing when no player exists. It stops the 100 ms loop before releasing the player so
     * the loop never touches a released player. Passing true also flips the sound flag and
     * restores the countdown header, which is used when leaving music mode.
     */
    private void releasePlayer(boolean pause) {
        if (mediaPlayer!=null) {
            playButton.setImageResource(android.R.drawable.ic_media_play);
            handler.removeCallbacks(progressUpdater);
            mediaPlayer.stop();
            fftVisualizer.release();
            mediaPlayer.release();
            mediaPlayer = null;
            fftVisualizer=null;
            if (pause) {
                toggleSound();
                updateCountdownUi();
            }
        }
    }

    /**
     * The proxy setup runs only while MainActivity.musicMode is false. It collects the addresses
     * of type-4 members. If the current proxy is not the target, it reloads the network and sets
     * flags so that updateProgress starts the code sequence after reconnecting; otherwise it
     * starts the sequence immediately.
     */
    private void setupMusicPanel() {
        realtimePlay.setVisibility(View.VISIBLE);
        remainingText.setVisibility(View.INVISIBLE);
        if (!MainActivity.musicMode) {
            MainActivity.musicMode = true;
            MainActivity.targetProxyAddresses.clear();
            if (group != null) {
                for (NodeDisplayState n : group.getMembers())
                    if (n.getType() == 4) MainActivity.targetProxyAddresses.add(n.node.getUnicastAddress());
                if (!group.getMembers().contains(MainActivity.proxyNode)) {
                    MainActivity.meshViewModel.reloadNetwork();
                    MainActivity.awaitingTargetProxy=true;
                    MainActivity.awaitingDisconnect=true;
                } else ModenControlCommands.startCodeSequence(group.meshNode.getPackedValue());
            } else {
                MainActivity.targetProxyAddresses.add(displayNode.node.getUnicastAddress());
                if (displayNode != MainActivity.proxyNode) {
                    MainActivity.meshViewModel.reloadNetwork();
                    MainActivity.awaitingTargetProxy=true;
                    MainActivity.awaitingDisconnect=true;
                } else ModenControlCommands.startCodeSequence(0);
            }
        }
        toggleSound();

        // This local names the beat bar container, not the rhythmColorViewContainer field that
        // updateSongListSize sizes.
        View rhythmColorViewContainer = dialogView.findViewById(R.id.beatViewContainer);
        songList = dialogView.findViewById(R.id.recycler_view_songs);
        rhythmBars[0] = rhythmL0;
        rhythmBars[1] = rhythmL1;
        rhythmBars[2] = rhythmL2;
        rhythmBars[3] = rhythmL3;
        rhythmBars[4] = rhythmL4;
        rhythmBars[5] = rhythmL5;
        timeText = dialogView.findViewById(R.id.txtCurrentTime);
        playButton = dialogView.findViewById(R.id.music_play_btn);
        nextButton = dialogView.findViewById(R.id.music_next_btn);
        prevButton = dialogView.findViewById(R.id.music_previous_btn);
        songSeekBar = dialogView.findViewById(R.id.songSeekbar);
        HexCodec.runAfterLayout(songList,() -> updateSongListSize());
        ViewGroup.LayoutParams param = rhythmColorViewContainer.getLayoutParams();
        // For example, a screen height of 2400 gives a beat container 240 pixels high.
        param.height=(int)(MainActivity.screenHeight/10.0);

        // 取得所有節奏bars
        final int[] titleIdList = {R.id.beatbar0, R.id.beatbar1, R.id.beatbar2, R.id.beatbar3, R.id.beatbar4, R.id.beatbar5,
                R.id.beatbar6, R.id.beatbar7, R.id.beatbar8, R.id.beatbar9};
        TextView[] spectrumViews = new TextView[titleIdList.length];
        for (int i = 0; i < titleIdList.length; i++) spectrumViews[i] = dialogView.findViewById(titleIdList[i]);

        selectedSong = 0;

        // 讀取要播放的歌曲
        musicVisualizer = new MusicVisualizer(getContext(), spectrumViews, rhythmBars);
        // loadSongs must return a mutable list, because the built-in song is inserted at index 0.
        // That insertion keeps the list non-empty and makes index 0 the bundled track.
        songs=musicVisualizer.loadSongs();
        // built-in song resource URI
        String defaultUri = "android.resource://" + requireContext().getPackageName() + "/" + R.raw.default_mp3;
        Song defaultSong = musicVisualizer.loadSongFromPath(defaultUri);
        songs.add(0, defaultSong);

        songList.setHasFixedSize(true);
        songList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        songAdapter = new SongAdapter(getContext(), songs);
        songAdapter.setOnSongClickListener(this);
        songList.setAdapter(songAdapter);
        songAdapter.setSelectedPosition(selectedSong);
        startSong();

    }

    /**
     * Outside music mode, this opens the timer dialog seeded with the last status values, and the
     * result returns through onTimerSet. Inside music mode, it toggles sound.
     */
    private void onRealtimeClick(View v) {
        if (modeViews[2].getVisibility() != View.VISIBLE) {
            updateCountdownUi();
            audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
            ACTimerDialog.newInstance(dialogTitle, "", hour, minute, timerOn, timerFlag).showFor(this);
        } else toggleSound();
    }

    /**
     * The overlay shows the raw pick. The colour that is sent clears bit 8 and sets bit 0 as the
     * RGB marker; for example, 0x123556 is sent as 0x123457. Programmatic updates (fromUser false)
     * only refresh the hex text.
     */
    private void onColorPicked(TextView colorHex, int newColor, boolean fromUser, boolean finalPick) {
        pickedColorOverlay.setColorFilter(0x80000000 | newColor, PorterDuff.Mode.SRC_IN);
        int rgb = newColor & 0xFFFEFF;
        if (fromUser) {
            rgbColor = rgb | 1;
            nodeWrapper.setPackedValue(rgbColor);
            sendState(true);
        }
        colorHex.setText(nodeWrapper.formatHexColor(rgb));
    }

    /**
     * requestCode and nodeWrapper are static, so each call replaces the target for any instance
     * that reads them afterwards.
     */
    public static DialogExtraFeaturedRGB newInstance(String title, String message, int requestit, MeshGroup g, NodeDisplayState d) {
        Bundle args = new Bundle();
        DialogExtraFeaturedRGB fragment = new DialogExtraFeaturedRGB();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", message);
        fragment.setArguments(args);
        requestCode=requestit;
        nodeWrapper = new NodeWrapper(g,d);
        return fragment;
    }

    /**
     * Falls back to the bundled track both when create throws and when it returns null. The old
     * player is released first so that only one player and one visualizer exist at a time.
     */
    private void startSong() {
        releasePlayer(false);
        musicVisualizer.reset();

        Uri uri = songs.get(selectedSong).getUri();
        // 改用 try/catch 解決找不到在 rawRes repository的檔案(sound)
        try {
            mediaPlayer = MediaPlayer.create(getContext(), uri);
        } catch (Exception e) {
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.default_mp3);
        }
        if (mediaPlayer == null) {   // create answers null, not an exception, for a song it cannot play
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.default_mp3);
        }
        startVisualizer();
        // 初始化媒體控制器
        mediaPlayer.setOnCompletionListener(mp -> onSongCompleted(mp));
        // 初始化進度條
        songSeekBar.setMax(mediaPlayer.getDuration());
        // A one-element array lets the anonymous listener store the drag position. The seek is
        // applied only when the finger lifts.
        int[] a = {0};
        songSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaPlayer!=null) {
                    if (fromUser) {
                        a[0] = progress;
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mediaPlayer.seekTo(a[0]);
                seekBar.setProgress(a[0]);
            }
        });
        // 初始化播放控制
        playButton.setOnClickListener(v -> onPlayClicked(v));
        nextButton.setOnClickListener(v -> onNextClicked(v));
        prevButton.setOnClickListener(v -> onPrevClicked(v));
        // Starts playback automatically only once the code sequence is sent and no resync is
        // pending; otherwise updateProgress starts it later.
        if (MainActivity.codeSequenceSent && !MainActivity.resyncPending) playButton.performClick();
        // Removing pending callbacks before calling updateProgress keeps each new song from adding
        // a second 100 ms loop.
        handler.removeCallbacks(progressUpdater);
        updateProgress();
    }

    private void updateCountdownUi() {
        realtimePlay.setVisibility(View.VISIBLE);
        realtimePlay.setImageResource(R.drawable.ic_countdown_off);
        remainingText.setVisibility(timerOn ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Keys use the network id plus the node's unicast address, or for a group the meshNode packed
     * value, in four hex digits. Scene index 4 of address 0x0012, for example, reads from a key
     * ending in _0012_rgb888Scene4. The resource array must have at least nine entries. Defaults
     * are mode 0 and scene 3.
     */
    @SuppressLint("DefaultLocale")
    private void loadSettings() {
        int[] defaltRGB888Scene = requireContext()
                .getResources()
                .getIntArray(R.array.rgb_scene_colors);

        ctSeekBarTemperature.setColors(MainActivity.nodeController.colors);
        sceneColors = new int[9];
        if (displayNode!=null) {
            colorKeyPrefix=String.format("%s_%04X_rgb888Scene", MainActivity.networkId,displayNode.node.getUnicastAddress());
            modeKey = String.format("%s_%04X_rgb_mode", MainActivity.networkId,displayNode.node.getUnicastAddress());
            sceneKey = String.format("%s_%04X_rgb_scene_index", MainActivity.networkId,displayNode.node.getUnicastAddress());
        } else {
            colorKeyPrefix=String.format("%s_%04X_rgb888Scene", MainActivity.networkId,group.meshNode.getPackedValue());
            modeKey = String.format("%s_%04X_rgb_mode", MainActivity.networkId,group.meshNode.getPackedValue());
            sceneKey = String.format("%s_%04X_rgb_scene_index", MainActivity.networkId,group.meshNode.getPackedValue());
        }
        for (int i = 3; i < sceneColors.length; i++) {
                sceneColors[i] = prefs.getInt(String.format("%s%d", colorKeyPrefix, i), defaltRGB888Scene[i]);
        }
        // The colour-temperature scenes replace defaultColors with their saved packed values and
        // keep only an ARGB preview in sceneColors.
        for (int i = 0; i < 3; i++) {
            int packedRgb = prefs.getInt(String.format("%s%d", colorKeyPrefix, i), defaultColors[i]);
            int brightnessVal = (packedRgb >> 16) & 0xFF;
            int temperatureVal = (packedRgb & 0xFF) >> 1;
            sceneColors[i] = computeArgb(brightnessVal, temperatureVal);
            defaultColors[i]=packedRgb;
        }
        colorMode = prefs.getInt(modeKey, 0);
        sceneIndex = prefs.getInt(sceneKey, 3);
    }

    @SuppressLint("RestrictedApi")
    private int bubbleColor() {
        return computeBubbleColor();
    }

    /**
     * Uses the smallest capture size, and the rate of 15000 milliHertz gives about 15 FFT captures
     * per second. Waveform capture is off. Each capture while playing is turned into a colour and
     * sent.
     */
    private void startVisualizer() {
        fftVisualizer=new Visualizer(mediaPlayer.getAudioSessionId());
        fftVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
        fftVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    long millis = System.currentTimeMillis();
                    int colorInt = musicVisualizer.update(bytes);
                    lastFftTime = millis;
                    sendColorToNode(colorInt);
                }
            }
        }, 15000, false, true);
        fftVisualizer.setEnabled(true);
    }

    @SuppressLint("RestrictedApi")
    private int computeArgb(int brightness, int temperature) {
        return colorFromTemperature(brightness, temperature);
    }

    private void setupOkCancel() {
        ImageButton okBtn     = dialogView.findViewById(R.id.ok_btn);
        ImageButton cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        // Cancel always dismisses
        okBtn.setOnClickListener(v -> onOkClicked(v));
        cancelBtn.setOnClickListener(v -> onCancelClicked(v));
    }

    /**
     * Returns fully transparent at brightness 2 or less; otherwise the alpha is 155 plus the
     * brightness. For example, brightness 80 gives alpha 235 (0xEB) over colors[tempVal].
     * Brightness must stay at or below 100 for the alpha to fit in one byte.
     */
    @SuppressLint("RestrictedApi")
    private int computeBubbleColor() {
        int brightness = nodeWrapper.getBrightness();
        int tempVal  = nodeWrapper.getLowByte()>>1;
        int baseRgb    = MainActivity.nodeController.colors[tempVal];

        if (brightness <= 2) {
            return 0x00000000;
        } else {
            int ledPercent = (int)((brightness / 100f)*100);
            int alpha      = 155+ledPercent;
            return (alpha << 24) | baseRgb;
        }
    }

    /**
     * Passing true restores any pending colour, flips the power flag and sends it. Either way the
     * icon is repainted from the current flag.
     */
    private void updatePowerIcon(boolean need) {
        if (need) {
            commitPendingColor();
            ModenControlCommands.featureOn=!ModenControlCommands.featureOn;
            sendState(true);
        }
        int iconRes;
        if (ModenControlCommands.featureOn) {
            // Power On state
            iconRes = R.drawable.ic_power_button_icon_on;
        } else {
            // Power Off state
            iconRes = R.drawable.ic_power_button_icon_off;
        }
        titleImage.setImageResource(iconRes);
    }

    /**
     * Uses the same formula as computeBubbleColor, with the temperature given directly as the
     * palette index. For example, brightness 100 gives alpha 255 over colors[temperature].
     */
    @SuppressLint("RestrictedApi")
    private int colorFromTemperature(int brightness, int temperature) {
        int baseRgb = MainActivity.nodeController.colors[temperature];
        if (brightness <= 2) {
            // For near-zero → fully transparent
            return 0x00000000;
        } else {
            int ledPercent = (int)((brightness / 100f)*100);
            int alpha      = 155+ledPercent;
            return (alpha << 24) | baseRgb;
        }
    }

    /**
     * The last entry, scene6_btn, has no separate overlay and no long-click editor, and keeps its
     * own look. The three colour-temperature scenes are wired first, then the six free-colour
     * scenes, then the mode buttons. The final mode click builds the first visible state.
     */
    @SuppressLint("SetTextI18n")
    private void setupSceneButtons() {

        // CT‐scene buttons (first three scenes = CCT presets)
        final int[] ctButtonIds = {
                R.id.ct_scene1_btn, R.id.ct_scene2_btn, R.id.ct_scene3_btn,
                R.id.scene1_btn, R.id.scene2_btn, R.id.scene3_btn,
                R.id.scene4_btn, R.id.scene5_btn, R.id.scene6_btn
        };
        final int[] ctBtnOverlayIds = {
                R.id.ct_scene1_btn_overlay, R.id.ct_scene2_btn_overlay, R.id.ct_scene3_btn_overlay,
                R.id.scene1_btn_overlay, R.id.scene2_btn_overlay, R.id.scene3_btn_overlay,
                R.id.scene4_btn_overlay, R.id.scene5_btn_overlay, R.id.scene6_btn
        };

        ImageButton[] sceneButtons = new ImageButton[ctButtonIds.length];
        sceneOverlayButtons = new ImageButton[ctButtonIds.length];
        for (int i = 0; i < 3; i++) {          // CT scenes
            final int index = i;
            sceneButtons[i] = dialogView.findViewById(ctButtonIds[i]);
            sceneOverlayButtons[i] = dialogView.findViewById(ctBtnOverlayIds[i]);
            sceneOverlayButtons[i].setColorFilter(sceneColors[i], PorterDuff.Mode.SRC_IN);
            sceneButtons[i].setOnClickListener(v -> onCtSceneClick(index, v));
            sceneButtons[i].setOnLongClickListener(v -> onCtSceneLongClick(index, v));
        }

        // ─── scene1_btn … scene6_btn are “free color” scenes ────────────────────

        for (int i = 3; i < sceneButtons.length; i++) { // for scenes without CTView
            final int index = i;
            sceneButtons[i] = dialogView.findViewById(ctButtonIds[i]);
            sceneOverlayButtons[i] = dialogView.findViewById(ctBtnOverlayIds[i]);
            if (i<8) sceneOverlayButtons[i].setColorFilter(0x80000000|(sceneColors[i]&0x00FFFFFF), PorterDuff.Mode.SRC_IN);

            // short‐click: select the scene
            sceneButtons[i].setOnClickListener(v -> onRgbSceneClick(index, v));

            // long‐click: launch RgbColorDialog to pick sceneColors[i]
            if (i != 8) sceneButtons[i].setOnLongClickListener(v -> onRgbSceneLongClick(index, v));
        }

        modeButtons[0] = dialogView.findViewById(R.id.mode0_btn);
        modeButtons[1] = dialogView.findViewById(R.id.mode1_btn);
        modeButtons[2] = dialogView.findViewById(R.id.mode2_btn);

        modeViews[0] = dialogView.findViewById(R.id.rgb_scene_frame);
        modeViews[1] = rgb_ct_container;
        modeViews[2] = dialogView.findViewById(R.id.musicPlayView);

        modeButtons[0].setOnClickListener(v -> onMode0Click(v));
        modeButtons[1].setOnClickListener(v -> onMode1Click(v));
        modeButtons[2].setOnClickListener(v -> onMode2Click(v));

        HexCodec.runAfterLayout(rgb_ct_container, () -> adjustCtHeight());

        setupColorPicker();
        setupBrightnessSeekBars();
        // onMode0Click toggles rgbMode, so it is preset to the opposite of the wanted result. Bit
        // 0 clear (a colour-temperature value) ends in the CW view showing the current value; bit
        // 0 set ends in the RGB view.
        rgbMode = (nodeWrapper.getLowByte()&1)==0;
        if (colorMode==0) {
            if ((nodeWrapper.getLowByte()&1)==0) {
                rgbMode=true;
                ctColor=nodeWrapper.getPackedValue();
                rgbColor=sceneColors[3];
            }
            else {
                rgbMode=false;
                rgbColor=nodeWrapper.getPackedValue();
                ctColor=defaultColors[0];
            }
            modeButtons[0].performClick();
        }
        else modeButtons[1].performClick();
        // With panel name index 1, the music mode button is hidden.
        if(MeshHomeController.panelNameIndex==1) modeButtons[2].setVisibility(View.GONE);
    }

    /**
     * Has an effect only after a timer send. It puts savedColor back into the wrapper and clears
     * the flag so that the restore happens once.
     */
    private void commitPendingColor() {
        if (colorChanged) {
            colorChanged=false;
            nodeWrapper.setPackedValue(savedColor);
        }
    }

    /**
     * The power flag is forced false and then titleImage's click is triggered, which flips it to
     * true and sends it. Opening the dialog therefore always sends power on. An empty, hidden
     * title view replaces the default dialog title.
     */
    private void setupHeader() {
        titleImage = dialogView.findViewById(R.id.title_image);
        realtimePlay = dialogView.findViewById(R.id.realtime_play);
        remainingText = dialogView.findViewById(R.id.remaining_time_text);
        TextView titleText = dialogView.findViewById(R.id.title_name);

        MeshNode g = group==null?displayNode:group;
        titleText.setText(g.getName());
        // initialize the power flag as off
        ModenControlCommands.featureOn = false;

        // set up click handlers
        titleImage.setOnClickListener(v -> onPowerClick(v));

        // toggle power and paint the icon
        titleImage.performClick();

        // Attach an empty hidden view to the dialog builder
        TextView missingText=new TextView(getContext());
        missingText.setVisibility(View.GONE);

        dialogBuilder.setCustomTitle(missingText);

        titleText.setOnClickListener(v -> onTitleClick(v));

        realtimePlay.setOnClickListener(v -> onRealtimeClick(v));

        titleText.setSelected(true);
    }

    /**
     * Seeds the packed value from the stored colour and records it as savedColor, so a later
     * restore returns to the colour the dialog opened with.
     */
    @SuppressLint("InflateParams")
    private void initViews() {
        prefs = requireContext().getSharedPreferences("User", Context.MODE_PRIVATE);
        dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pic_selection_rgb, null);
        ButterKnife.bind(this, dialogView);

        displayNode=nodeWrapper.getNode();
        group =nodeWrapper.getGroup();

        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        // ─── Fetch the initial color ───────────────────
        nodeWrapper.setPackedValue(nodeWrapper.getStoredColor());
        savedColor=nodeWrapper.getPackedValue();

        fanActions = getResources().getStringArray(R.array.fanActions);
        onOffStrings = getResources().getStringArray(R.array.onOffString);

    }

    /**
     * sceneIndex keeps the raw index, while an index outside 0 to 8 is applied as scene 0. Every
     * overlay background must be a GradientDrawable. The chosen scene gets a thick gold stroke and
     * the others get a transparent one. The result is always sent.
     */
    @SuppressLint("SetTextI18n")
    private void selectScene(int index) {
        commitPendingColor();
        sceneIndex=index;
        if (index<0 || index >8) index=0;

        for (int i = 0; i < sceneOverlayButtons.length; i++) {
            GradientDrawable bg=(GradientDrawable)sceneOverlayButtons[i].getBackground();
            if (i==index) {
                if(i==8) {
                    // Scene 8 sends the fixed value 0x00010101, which has bit 0 set and so counts
                    // as RGB.
                    rgbColor = 0x00010101;
                    nodeWrapper.setPackedValue(rgbColor);
                }
                else if (i < 3) {
                    ctColor = defaultColors[index];
                    nodeWrapper.setPackedValue(ctColor);
                } else {
                    rgbColor = sceneColors[i];
                    nodeWrapper.setPackedValue(rgbColor);
                }
                bg.setStroke(5, 0xFFFFCC33);
            } else {
                bg.setStroke(3, 0x00000000);
            }
        }
        rgbMode=index<3;
        sendState(true);
    }

    private void observeNotifications() {
        // The value is reset to null before observing, because LiveData delivers its current value
        // to a new observer, and a stale frame would otherwise be applied at once. The observation
        // is tied to this fragment's lifecycle.
        byteObserver=data -> onStatusBytes(data);
        MainActivity.nodeController.keyLive.setValue(null);
        MainActivity.nodeController.keyLive.observe(this, byteObserver);
    }

    /**
     * The temperature slider is set to the low byte halved, reversing the doubling done when it
     * was stored.
     */
    private void syncSliders() {
        ctSeekBarBright.setProgress(nodeWrapper.getBrightness());
        ctSeekBarTemperature.setProgress(nodeWrapper.getLowByte()>>1);

    }

    /**
     * Clears bit 8 and sets the bit-0 RGB marker before storing. commit writes the preference
     * synchronously, so the colour is saved before any later read.
     */
    @Override
    @SuppressLint({"ApplySharedPref", "DefaultLocale"})
    public void onColorConfirmed(int rgb888, int sceneIndex) {
        int colorArgb = (rgb888 & 0xFFFEFF) | 1;
        longClickBusy=false;
        sceneColors[sceneIndex] = colorArgb;
        sceneOverlayButtons[sceneIndex].setColorFilter(0x80000000 | (sceneColors[sceneIndex] & 0x00FFFFFF), PorterDuff.Mode.SRC_IN);
        selectScene(sceneIndex);
        prefs.edit().putInt(String.format("%s%d", colorKeyPrefix, sceneIndex), colorArgb).commit();
    }

    /**
     * Notifies the adapter of the whole data set so that the highlight moves to the tapped song,
     * then restarts playback with that song.
     */
    @Override
    public void onSongClick(int position) {
        selectedSong=position;
        songAdapter.notifyDataSetChanged();
        startSong();
    }

    /**
     * The screen is kept on until OK or cancel clears the flag. The setup calls must run in this
     * order because each one depends on state built by the one before.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
        (dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog))
                .setView(dialogView);
        setCancelable(false);

        setupHeader();
        setupOkCancel();
        loadSettings();
        setupSceneButtons();
        updateCountdownUi();
        observeNotifications();

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * sync true stores the given values and sends a timer command with option 1. sync false
     * ignores the parameters, repaints the icon and copies the decoded status fields into the
     * savedTimer fields.
     */
    @Override
    public void onTimerSet(int hour, int minute, boolean on, int flag, boolean sync) {
        if (sync) {
            savedTimerHour=hour;
            savedTimerMinute=minute;
            savedTimerOn=on;
            savedTimerFlag=flag;
            timerOption=1;
            sendState(false);
        } else {
            realtimePlay.setImageResource(timerOn ? R.drawable.ic_countdown_on : R.drawable.ic_countdown_off);
            savedTimerHour=this.hour;
            savedTimerMinute=this.minute;
            savedTimerOn=timerOn;
            savedTimerFlag=timerFlag;
        }
    }

    /**
     * Packs brightness into bits 16 to 23 and temperature doubled into the low byte. For example,
     * brightness 100 and temperature 40 give 0x640050. The value is then saved and the scene is
     * selected.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public void onSettingsConfirmed(int index, int brightness, int temperature) {
        int argb = computeArgb(brightness, temperature);
        int packedRgb = (brightness << 16) | (temperature << 1);
        sceneOverlayButtons[index].setColorFilter(argb, PorterDuff.Mode.SRC_IN);
        prefs.edit().putInt(String.format("%s%d", colorKeyPrefix, index), packedRgb).apply();
        defaultColors[index] = packedRgb;
        selectScene(index);
        longClickBusy=false;
    }

    /**
     * Must be implemented by the target fragment, which receives requestCode when the dialog is
     * confirmed or cancelled.
     */
    public interface SceneCallback {
        void onSceneConfirmed(int sceneNo);
        void onSceneCancelled(int sceneNo);
    }

}
