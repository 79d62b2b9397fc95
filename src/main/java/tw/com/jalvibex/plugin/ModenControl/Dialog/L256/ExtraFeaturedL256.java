/*
 * Shows a dialog for editing one node's or group's packed settings value with an L256DrawView pad
 * and a level seek bar. onCreateDialog runs setup in a fixed order: initDialogState reloads and
 * normalizes the packed value and inflates the view, ButterKnife binds it, the builder is created,
 * and then the title views, buttons and pad are wired. The static settings and callbackId are
 * shared by every instance, and settings must be set before creation because initDialogState
 * dereferences it. Pad and seek bar callbacks write straight into settings, and OK or cancel
 * copies the global featureOn flag into the target's checked field, reports callbackId and
 * dismisses.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.L256;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rtugeek.android.colorseekbar.widget.KBubbleSeekBar;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.node.NodeWrapper;

public class ExtraFeaturedL256 extends BaseDialogFragment {
  private Vibrator vibrator;
  private AudioManager audioManager;

  /**
   * Static, so every instance shares it. The pad stores the mode in the low byte and the direction
   * mask in the high nibble of the second byte, and the seek bar writes the level into the third
   * byte.
   */
  @SuppressLint("StaticFieldLeak")
  static private NodeWrapper settings;
  /**
   * Request code handed back unchanged to the target fragment's ConfirmListener on OK or cancel.
   */
  static private int callbackId;

  private View dialogView;

  @BindView(R.id.ok_btn) ImageButton okBtn;
  @BindView(R.id.cancel_btn) ImageButton cancelBtn;
  @BindView(R.id.title_image) ImageView title_image;
  @BindView(R.id.realtime_play) ImageView realtime_play;
  @BindView(R.id.title_name) TextView title_name;
  @BindView(R.id.drawView) L256DrawView drawView;
  @BindView(R.id.levelSeekBar) KBubbleSeekBar levelSeekBar;

  /**
   * When false, togglePlayback still plays the click sound but leaves playing and its icon
   * unchanged.
   */
  boolean realtimeEnabled = true;
  /**
   * Reset to false in initDialogState, then flipped to true once by the togglePlayback call at the
   * end of onCreateDialog.
   */
  private boolean playing;

  /**
   * The target fragment must implement this, because the OK and cancel handlers cast
   * getTargetFragment() to it, and any other non-null target throws ClassCastException.
   */
  public interface ConfirmListener {
    void onConfirm(int requestCode);

    void onCancel(int requestCode);
  }

  /**
   * Must run before ButterKnife.bind, which needs dialogView. It reloads the packed value from the
   * stored color and then normalizes its bytes.
   */
  @SuppressLint("InflateParams")
  private void initDialogState() {
    playing = false;
    dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_operation_level256, null);
    vibrator = (Vibrator) this.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    audioManager = (AudioManager) this.getActivity().getSystemService(Context.AUDIO_SERVICE);

    settings.setPackedValue(settings.getStoredColor());
    // A brightness of 0 or 1 is replaced by a full third byte, so the level never starts at or
    // near zero.
    if (settings.getBrightness() <= 1) {
      settings.setThirdByte(0xFF);
    }
    // The direction mask starts cleared; the pad sets it only while sectors are held.
    settings.setSecondByte(0);
    // Keeps the low nibble as the mode and clamps it to 7, the highest button index in
    // L256DrawView. For example, 0x2C gives 12, which is stored as 7, and the high nibble is
    // dropped.
    int mode = settings.getLowByte() & 0xF;
    mode = mode > 7 ? 7 : mode;
    settings.setLowByte(mode);
  }

  /**
   * Seeds the pad's highlighted button from the normalized mode and connects pad and seek bar
   * events to settings. Each pad event plays the click sound and a 10 ms vibration before it
   * writes.
   */
  @SuppressLint("ClickableViewAccessibility")
  private void setupDrawView() {
    drawView.setSelectMode(settings.getLowByte() & 0xF);
    drawView.setOnL256ViewChangedListener(new L256DrawView.ModeListener() {

      @Override
      public void onModeChanged(L256DrawView view, int mode, boolean pressed) {
        Log.d("DDD", "onModeChanged: "+mode);
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        vibrator.vibrate(10);
        // The mode is the touched button's list index, 0 to 7, stored as the whole low byte.
        settings.setLowByte(mode);
      }

      @Override
      public void onDirectionChanged(L256DrawView view, int direction, boolean pressed) {
        Log.d("DDD", "onDirectionChanged: "+direction);
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        vibrator.vibrate(10);
        // The sector bitmask goes into the high nibble: up (1) gives 0x10, up plus right (1 | 8 =
        // 9) gives 0x90, and a release sends 0, which clears it.
        settings.setSecondByte(direction << 4);
      }
    });
    // Maps 0-255 to 0-100 with rounding; for example, 128 / 2.55 + 0.5 = 50.7, which truncates to
    // 50.
    levelSeekBar.setProgress((int) (settings.getBrightness() / 2.55 + 0.5));
    levelSeekBar.setOnProgressChangedListener(new KBubbleSeekBar.OnProgressChangedListener() {
      @Override
      public void onProgressChanged(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
      }

      @Override
      public void getProgressOnActionUp(KBubbleSeekBar s, int progress, float progressF) {
      }

      @Override
      public void getProgressOnFinally(KBubbleSeekBar s, int progress, float progressF, boolean fromUser) {
        // Only the final value is stored, mapped back with rounding: 50 * 2.55 + 0.5 = 128, so 128
        // survives the round trip.
        settings.setThirdByte((int) (progress * 2.55 + 0.5));
      }
    });
  }

  /**
   * Needs dialogBuilder to exist already. featureOn is reset to false, then performClick runs
   * onTitleImageClicked, which flips it to true and shows the on icon, so each dialog opens with
   * the feature on.
   */
  private void setupTitleViews() {
    title_image = dialogView.findViewById(R.id.title_image);
    realtime_play = dialogView.findViewById(R.id.realtime_play);
    title_name = dialogView.findViewById(R.id.title_name);
    // Names the dialog after the group when one is set, otherwise after the node.
    title_name.setText((settings.getGroup() != null ? settings.getGroup() : settings.getNode()).getName());
    ModenControlCommands.featureOn = false;
    title_image.setOnClickListener(v -> onTitleImageClicked(v));
    title_image.performClick();

    // An invisible custom title takes the place of the builder's own title area.
    TextView dummy = new TextView(getContext());
    dummy.setVisibility(View.GONE);
    dialogBuilder.setCustomTitle(dummy);
    title_name.setOnClickListener(v -> onTitleNameClicked(v));
    realtime_play.setOnClickListener(v -> onRealtimePlayClicked(v));

    title_name.setSelected(true);
  }

  private void bindClickListeners() {
    okBtn.setOnClickListener(v -> onOkClicked(v));
    cancelBtn.setOnClickListener(v -> onCancelClicked(v));
  }

  /**
   * The group if present, otherwise the node, receives the current featureOn; then the target
   * hears OK and the dialog closes.
   */
  private void onOkClicked(View v) {
    (settings.getGroup() != null ? settings.getGroup() : settings.getNode()).checked = ModenControlCommands.featureOn;
    if (getTargetFragment() != null) {
      ((ConfirmListener) this.getTargetFragment()).onConfirm(callbackId);
    }
    dismiss();
  }

  /**
   * Edits were already written into settings as they happened, so cancel keeps them too; only the
   * listener method differs from OK.
   */
  private void onCancelClicked(View v) {
    (settings.getGroup() != null ? settings.getGroup() : settings.getNode()).checked = ModenControlCommands.featureOn;
    if (getTargetFragment() != null) {
      ((ConfirmListener) this.getTargetFragment()).onCancel(callbackId);
    }
    dismiss();
  }

  private void onTitleImageClicked(View v) {
    audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
    updatePowerIcon();
  }

  private void onTitleNameClicked(View v) {
    togglePlayback();
  }

  private void onRealtimePlayClicked(View v) {
    togglePlayback();
  }

  /**
   * featureOn lives statically in ModenControlCommands, so flipping it here changes state that
   * other code reads.
   */
  private void updatePowerIcon() {
    ModenControlCommands.featureOn ^= true;
    this.title_image.setImageResource(ModenControlCommands.featureOn ? R.drawable.ic_power_button_icon_on
        : R.drawable.ic_power_button_icon_off);
  }

  private void togglePlayback() {
    audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
    if (!realtimeEnabled) {
      return;
    }
    // The expression true ? true : false is just true, so this line flips playing.
    playing ^= true ? true : false;
    realtime_play.setImageResource(playing ? android.R.drawable.ic_media_pause
        : android.R.drawable.ic_media_play);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Order matters: dialogView must exist before bind, and the builder before setupTitleViews sets
   * its custom title. togglePlayback runs last and shows the pause icon before the base class
   * takes over.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    initDialogState();
    ButterKnife.bind(this, dialogView);
    dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.CustomBottomSheetDialog);
    dialogBuilder.setView(dialogView);
    // Back presses and outside taps don't dismiss the dialog; the OK and cancel handlers call
    // dismiss themselves.
    setCancelable(false);
    setupTitleViews();
    bindClickListeners();
    setupDrawView();
    togglePlayback();
    return super.onCreateDialog(savedInstanceState);
  }
}
