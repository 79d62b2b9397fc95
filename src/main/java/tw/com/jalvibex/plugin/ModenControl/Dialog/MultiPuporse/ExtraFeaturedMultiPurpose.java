/*
 * Shows a full-screen remote panel for one mesh node or group, turning touches on its keypad, two
 * vertical sliders, mode icons and power key into a packed command sent through
 * ModenControlCommands.sendNodeFade. newInstance stores the group, node, scene index and last
 * status in static fields. onCreateDialog inflates and binds the layout, and once the panel is
 * measured layoutButtons scales every control, registers a ButtonState per view and calls
 * loadSettings. loadSettings applies the stored status, then observes nodeController.statusLive so
 * later 7-byte frames for the same unicast address refresh speeds, mode and power. Each press
 * edits the shared speed, direction, mode and power fields and then calls sendCommand; OK and
 * cancel both write the power state back, stop observing and dismiss.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rtugeek.android.colorseekbar.ColorSliderVertical;

import java.util.HashMap;
import java.util.Objects;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.node.NodeWrapper;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

@SuppressLint({"NonConstantResourceId"})
public class ExtraFeaturedMultiPurpose extends BaseDialogFragment implements ML_SettingView.SwitchListener {
   @BindView(R.id.cancel_btn)
   ImageButton cancelBtn;
   @BindView(R.id.ml_panel_view)
   ConstraintLayout ml_panel_view;
   @BindView(R.id.ml_tempSpeedSliderBar)
   ColorSliderVertical ml_tempSpeedSliderBar;
   @BindView(R.id.ml_temp_speed)
   TextView ml_temp_speed;
   @BindView(R.id.ml_fan_speed)
   TextView ml_fan_speed;
   @BindView(R.id.ml_fanSpeedSliderBar)
   ColorSliderVertical ml_fanSpeedSliderBar;
   @BindView(R.id.view_multi_purpose)
   View view_multi_purpose;
   @BindView(R.id.ml_up)
   ImageView up;
   @BindView(R.id.ml_down)
   ImageView down;
   @BindView(R.id.ml_left)
   ImageView left;
   @BindView(R.id.ml_right)
   ImageView right;
   @BindView(R.id.ml_circle)
   ImageView ac_circle;
   @BindView(R.id.ok_btn)
   ImageButton okBtn;
   @BindView(R.id.option_setting_btn)
   ImageButton  option_setting_btn;
   @BindView(R.id.ml_power)
   ImageView ml_power;
   @BindView(R.id.ml_message_view)
   TextView ml_message_view;
   @BindView(R.id.ml_ok)
   ImageView ok, ch_up1, ch_up2, ch_up3, ch_down1, ch_down2, ch_down3, vol_up1, vol_up2, vol_up3, vol_down1, vol_down2, vol_down3;
   @BindView(R.id.ml_setting)
   ImageView ml_setting;
   @BindView(R.id.ml_auto_mode)
   ImageView ml_auto_mode;
   @BindView(R.id.ml_cool_mode)
   ImageView ml_cool_mode;
   @BindView(R.id.ml_dry_mode)
   ImageView ml_dry_mode;
   @BindView(R.id.ml_fan_mode)
   ImageView ml_fan_mode;
   @BindView(R.id.ml_heat_mode)
   ImageView ml_heat_mode;
   @BindView(R.id.ml_swing_mode)
   ImageView ml_swing_mode;
   @BindView(R.id.ml_combo)
   ConstraintLayout ml_combo;
   @BindView(R.id.dummy_space0)
   View dummy_space0;
   @BindView(R.id.dummy_space1)
   View  dummy_space1;
   @BindView(R.id.toastView)
   View toastView;
   // Mode icons in the order auto, cool, dry, fan, heat; a view's position in this array is the
   // value stored in modeIndex.
   private ImageView[] modeButtons;
   // Low nibble of the packed command and an index into modeButtons and modeNameList, so it must
   // stay within 0..4; parseStatus caps it at 4.
   private int modeIndex = 1;
   // Bits 16-19 of the command. Button and status paths keep it within 3..15, and the slider
   // yields only odd values; the starting value 2 shows as 00% until a status or slider sets it.
   private int fanSpeed = 2;
   // Bits 12-15 of the command: 0 after stop or a status frame, otherwise one of 1, 2, 4 or 8 set
   // by selectDirection.
   private int swingDirection = 0;
   // Bits 20-23 of the command, kept within the same ranges as fanSpeed by the same kinds of code
   // paths.
   private int tempSpeed = 2;
   private Vibrator vibrator;
   private AudioManager audioManager;
   // Kept in a field so commitCmdOrGroupAndSubmit can remove the exact observer instance that
   // loadSettings registered.
   private Observer<byte[]> statusListener;

   private NodeDisplayState deviceModel;
   private MeshGroup groupModel;
   private String[] modeNameList;
   private String[] powerOnOff;
   private String[] tvDirection;
   private String[] temp_speed_uv;
   private String[] left_speed_uv;
   // Sent as bit 0 of the address in sendCommand and copied into the node or group's checked flag
   // when the dialog closes.
   private boolean powerStatus = true;
   // Slider progress at drag start; onSelectionReleased subtracts it from the final progress so
   // the sign of the difference picks the up or down message.
   private int tempSliderPos;

   private int fanSliderPos;

   // Pairs a view with its normal and pressed drawables and a type code that onButtonAction
   // switches on: 0-8 keypad, 9-13 modes, 14 power, 15 settings, 16 swing.
   public static class ButtonState {
      public int type;
      public ImageView view;
      public int normalIcon;
      public int pressedIcon;

      ButtonState(ImageView view2, int normal, int pressed) {
         this.view = view2;
         this.normalIcon = normal;
         this.pressedIcon = pressed;
      }

      public ImageView getView() {
         return this.view;
      }

      public void setType(int type2) {
         this.type = type2;
      }

      public void setPressable(boolean stateListDrawable) {
      }


   }

   // The target fragment must implement this, because clickOK and clickcancel cast it unchecked;
   // both methods receive the idx passed to newInstance.
   public interface ResultCallback {
      void onSceneConfirmed(int i);

      void onSceneCancelled(int i);
   }

   @Override
   public void onSwitchChanged(boolean state) {
   }



   // Filled by layoutButtons; selectMode reads icons from it, so any selectMode call must come
   // after the mode buttons are registered.
   private final HashMap<ImageView, ButtonState> buttons = new HashMap<>();
   // These statics are written by newInstance and read by whichever instance runs next, so a
   // second newInstance call replaces the node, index and status that an open dialog uses.
   @SuppressLint("StaticFieldLeak")
   private static NodeWrapper nodeWrapper;
   private static int idx;

   // Status frame handed to newInstance; loadSettings applies it once before live updates start.
   private static byte[] extraStatus;

   @SuppressLint("InflateParams")
   private void bindView() {
      Activity mainAct;
      MainActivity.logMemory();
      mainAct = requireActivity();
      this.dialogView = mainAct.getLayoutInflater().inflate(R.layout.dialog_multi_purpose,null);
      MainActivity.logMemory();
      this.dialogView.setMinimumHeight(MainActivity.screenHeight);
      this.vibrator = (Vibrator) mainAct.getSystemService(Context.VIBRATOR_SERVICE);
      this.audioManager = (AudioManager) mainAct.getSystemService(Context.AUDIO_SERVICE);
      this.deviceModel = nodeWrapper.getNode();
      // A null group makes commitCmdOrGroupAndSubmit take the single-node path.
      this.groupModel = nodeWrapper.getGroup();
   }

   // Runs on both OK and cancel, so closing the dialog either way writes the current power state
   // back to the model.
   private void commitCmdOrGroupAndSubmit() {

      // A group takes the group path (parent and members updated); otherwise only the single
      // node's state is refreshed.
      if (this.groupModel != null) {
         this.groupModel.checked = this.powerStatus;

         MainActivity.nodeController.updateParentGroup( this.groupModel);
         MainActivity.nodeController.updateGroupMembers(this.groupModel);
      } else {
         this.deviceModel.checked = this.powerStatus;

         MainActivity.nodeController.refreshGroupStates(this.deviceModel);
      }
      // loadSettings pointed ToastHelper at this dialog's toastView; this points it back at the
      // main activity's view before the dialog goes away.
      ToastHelper.attach(MainActivity.toastView);

      // The observer is removed before the value is cleared, so setting null here does not reach
      // statusChanged; clearing also keeps a stale frame from reaching the next observer.
      MainActivity.nodeController.statusLive.removeObserver(this.statusListener);
      MainActivity.nodeController.statusLive.setValue(null);

   }

   // Only press and release are acted on; other touch actions such as moves are still consumed
   // because the listener always returns true.
   private boolean onAction(ButtonState button, View view, MotionEvent motionEvent) {
      int act = motionEvent.getAction();
      if (act == MotionEvent.ACTION_DOWN) {
         onButtonAction(button, true);
      } else if (act == MotionEvent.ACTION_UP) {
         onButtonAction(button, false);
      }
      return true;
   }

   // Null values, which this class posts to statusLive to clear it, are skipped.
   private void statusChanged(byte[] status) {
      if (status != null) {
         parseStatus(status);
      }
   }

   // The cast requires the target fragment to implement ResultCallback.
   private void clickOK(View view) {
      commitCmdOrGroupAndSubmit();
      if (getTargetFragment() != null) {
         ((ResultCallback) getTargetFragment()).onSceneConfirmed(idx);
      }
      dismiss();
   }

   // Identical to clickOK except for the callback, so cancel also commits the power state rather
   // than discarding it.
   private void clickcancel(View view) {
      commitCmdOrGroupAndSubmit();
      if (getTargetFragment() != null) {
         ((ResultCallback) getTargetFragment()).onSceneCancelled(idx);
      }
      dismiss();
   }

   // Scales every control from the 720 by 1118 design size to the measured panel, then registers a
   // ButtonState and touch handling for each. Layout params are changed in place, so it must run
   // once per inflated layout; onCreateDialog inflates a fresh one each time.
   private void layoutButtons(int[] normalIdList, int[] pressedIdList, int[] normalModeIdList, int[] pressedModeIdList, ImageView[] extraButtons, int[] normalExtraIdList, int[] pressedExtraIdList) {
      int viewWidth;
      float viewScaleHeight, viewScaleWidth;

      ViewGroup.LayoutParams params;


      // Example: a panel measured at 1080 by 1677 gives scales 1.5 and 1.5, so a 100 by 80 button
      // becomes 150 by 120; an unmeasured panel gives scales of 0.
      viewWidth = this.view_multi_purpose.getMeasuredWidth();
      viewScaleHeight = ((float) this.view_multi_purpose.getMeasuredHeight()) / 1118.0f;
      viewScaleWidth =((float) viewWidth) / 720.0f;

      // Params are edited in place rather than via setLayoutParams, so each view is hidden and
      // shown again around its edit to make it lay out with the new size.
      this.view_multi_purpose.setVisibility(View.GONE);
      this.ml_panel_view.setVisibility(View.GONE);
      params = this.ml_panel_view.getLayoutParams();
      // The panel view gets only its height scaled; its width is left as the layout gives it.
      params.height = (int) (((float) params.height) * viewScaleHeight);
      this.ml_panel_view.setVisibility(View.VISIBLE);

      this.ml_combo.setVisibility(View.GONE);
      params = this.ml_combo.getLayoutParams();
      params.height =  (int) (((float) params.height) * viewScaleHeight);
      params = this.ml_combo.getLayoutParams();
      params.width =  (int) (((float) params.width) * viewScaleWidth);
      this.ml_combo.setVisibility(View.VISIBLE);

      int buttonType = 0;
      // The first nine entries of primaryButtons (volume, channel, the four arrows and OK) get
      // types 0..8 equal to their array index.
      for (int buttonIndex = 0; buttonIndex < this.primaryButtons.length -8; buttonIndex++) {
         ImageView button = this.primaryButtons[buttonIndex];

         button.setVisibility(View.GONE);
         params = button.getLayoutParams();
         params.width = (int) (((float) params.width) * viewScaleWidth);

         params = button.getLayoutParams();
         params.height = (int) (((float) params.height) * viewScaleHeight);
         button.setVisibility(View.VISIBLE);

         ButtonState state = new ButtonState(button, normalIdList[buttonIndex], pressedIdList[buttonIndex]);
         state.setPressable(true);
         state.setType(buttonIndex);
         this.buttons.put(button, state);
         bindTouch(state);
      }

      // The last 8 primary buttons come in pairs that share one button type
      for (int buttonIndex = this.primaryButtons.length - 8; buttonIndex < this.primaryButtons.length; buttonIndex += 2) {
         // Entries 9..16 are taken two at a time; pair n gets type n, so the extra volume-up,
         // volume-down, channel-up and channel-down copies behave exactly like types 0..3.
         ImageView button = this.primaryButtons[buttonIndex];

         button.setVisibility(View.GONE);
         params = button.getLayoutParams();
         params.width = (int) (((float) params.width) * viewScaleWidth);

         params = button.getLayoutParams();
         params.height = (int) (((float) params.height) * viewScaleHeight);
         button.setVisibility(View.VISIBLE);

         // Icons are looked up by the shared type, which is why the two icon lists need only nine
         // entries.
         ButtonState state = new ButtonState(button, normalIdList[buttonType], pressedIdList[buttonType]);
         state.setPressable(true);
         state.setType(buttonType);
         this.buttons.put(button, state);
         bindTouch(state);

         ImageView pairButton = this.primaryButtons[buttonIndex + 1];

         pairButton.setVisibility(View.GONE);
         params = pairButton.getLayoutParams();
         params.width = (int) (((float) params.width) * viewScaleWidth);

         params = pairButton.getLayoutParams();
         params.height = (int) (((float) params.height) * viewScaleHeight);
         pairButton.setVisibility(View.VISIBLE);

         ButtonState pairState = new ButtonState(pairButton, normalIdList[buttonType], pressedIdList[buttonType]);
         pairState.setPressable(true);
         pairState.setType(buttonType);
         this.buttons.put(pairButton, pairState);
         bindTouch(pairState);
         buttonType++;
      }

      // Mode buttons continue after the keypad types, so auto..heat become types 9..13.
      buttonType = this.primaryButtons.length -8;
      for (int buttonIndex = 0; buttonIndex < this.modeButtons.length; buttonIndex++) {
         ImageView button = this.modeButtons[buttonIndex];

         button.setVisibility(View.GONE);
         params = button.getLayoutParams();
         params.width = (int) (((float) params.width) * viewScaleWidth);

         params = button.getLayoutParams();
         params.height = (int) (((float) params.height) * viewScaleHeight);
         button.setVisibility(View.VISIBLE);

         ButtonState state = new ButtonState(button, normalModeIdList[buttonIndex], pressedModeIdList[buttonIndex]);
         state.setType(buttonType);
         this.buttons.put(button, state);
         bindTouch(state);
         buttonType++;
      }

      for (int buttonIndex = 0; buttonIndex < extraButtons.length; buttonIndex++) {
         ImageView button = extraButtons[buttonIndex];

         button.setVisibility(View.GONE);
         params = button.getLayoutParams();
         params.width = (int) (((float) params.width) * viewScaleWidth);

         params = button.getLayoutParams();
         params.height = (int) (((float) params.height) * viewScaleHeight);
         button.setVisibility(View.VISIBLE);

         ButtonState state = new ButtonState(button, normalExtraIdList[buttonIndex], pressedExtraIdList[buttonIndex]);
         state.setType(buttonType);
         this.buttons.put(button, state);
         // Power (14) and settings (15) get touch handling; swing (16) is registered in the map
         // but gets no listener and is hidden just below.
         if (buttonIndex < 2) {
            bindTouch(state);
         }
         buttonType++;
      }
      this.ml_swing_mode.setVisibility(View.INVISIBLE);

      // Spacers are scaled like buttons but left INVISIBLE so they still take up their scaled
      // space.
      View[] spaceViews = { this.dummy_space0, this.dummy_space1 };
         for (int spaceIndex = 0; spaceIndex < 2; spaceIndex++) {
            View view = spaceViews[spaceIndex];

            view.setVisibility(View.GONE);
            params = view.getLayoutParams();
            params.height =  (int) (((float) params.height) * viewScaleHeight);

            params = view.getLayoutParams();
            params.width =  (int) (((float) params.width) * viewScaleWidth);
            view.setVisibility(View.INVISIBLE);
         }

      this.view_multi_purpose.setVisibility(View.VISIBLE);

      // Dragging updates the label only for changes flagged by fromuout; release recomputes the
      // speed, shows an up or down message and sends the command.
      this.ml_fanSpeedSliderBar.setListener( new ColorSliderVertical.OnSelectionListener() {
         @Override
         public void onSelectionChanged(int progress, int range, boolean fromuout) {
            if (fromuout) {
               // Maps progress to odd speeds: 2*progress+3, so progress 0 gives 3, 2 gives 7, and
               // 6 gives 15.
               fanSpeed= ((progress + 2) << 1) - 1;
               adjustFanSpeed(null,0);
            }
         }

         @Override
         public void onSelectionReleased(int progress, int range,boolean fromouter) {
            fanSpeed= ((progress + 2) << 1) - 1;
            // The difference from the start position only picks the message; the speed itself
            // comes from the final progress.
            adjustFanSpeed(null,progress - fanSliderPos);
            sendCommand();
         }

         @Override
         public void onSelectionStarted(int progress, int range, boolean fromuout) {
            fanSliderPos = progress;
         }

      });

      this.ml_tempSpeedSliderBar.setListener( new ColorSliderVertical.OnSelectionListener() {
         @Override
         public void onSelectionChanged(int progress, int range, boolean fromuout) {
            if (fromuout) {
               tempSpeed= ((progress + 2) << 1) - 1;
               adjustTemperature(null,0);
            }
         }

         @Override
         public void onSelectionReleased(int progress, int range,boolean fromouter) {
            tempSpeed= ((progress + 2) << 1) - 1;
            adjustTemperature(null,progress - tempSliderPos);
            sendCommand();
         }

         @Override
         public void onSelectionStarted(int progress, int range, boolean fromuout) {
            tempSliderPos = progress;
         }

      });
      // Runs last, after every ButtonState is in the map, because parseStatus calls selectMode,
      // which requires the mode buttons' states.
      loadSettings();
   }

   private void loadSettings() {
      // Toasts appear in this dialog until commitCmdOrGroupAndSubmit attaches ToastHelper to the
      // main activity again.
      ToastHelper.attach(toastView);
      // These arrays are indexed directly elsewhere: modeNameList needs five entries,
      // directionList four, and each of the other arrays two.
      this.modeNameList = getResources().getStringArray(R.array.modeNameList);
      this.tvDirection = getResources().getStringArray(R.array.directionList);
      this.powerOnOff = getResources().getStringArray(R.array.power_on_off);
      this.temp_speed_uv = getResources().getStringArray(R.array.left_speed_up_down);
      this.left_speed_uv = getResources().getStringArray(R.array.right_speed_up_down);

      this.statusListener = mshStatusBean -> statusChanged(mshStatusBean);
      
      // A null or wrong-length stored status leaves the field defaults in place.
      parseStatus(extraStatus);
      // Cleared before observing so that any earlier frame still held in statusLive is not
      // delivered to the new observer.
      MainActivity.nodeController.statusLive.setValue( null);
      MainActivity.nodeController.statusLive.observe(this,this.statusListener);
      // Wi-Fi: the unit's state is asked for once the dialog hears it
      // In test mode, send a fixed test value to the node right away
      if (MeshHomeController.panelNameIndex == 1) {
         NodeDisplayState node = nodeWrapper.getNode();
         node.setPackedValue(-1737075662);
         node.setAddress(130);
         ModenControlCommands.sendNodeFade(node, 5, true,true);
      }
   }

   // Only title, message and a full-size flag go into the arguments Bundle; the group, node,
   // status and id are kept in the static fields.
   public static ExtraFeaturedMultiPurpose newInstance(String title, String message, int id, MeshGroup subscriber, NodeDisplayState deviceModel, byte[] status) {
      Bundle args = new Bundle();
      ExtraFeaturedMultiPurpose fragment = new ExtraFeaturedMultiPurpose();
      args.putString("TITLE", title);
      args.putBoolean("MATCH_PARENT", true);
      args.putString("MESSAGE", message);
      fragment.setArguments(args);
      idx = id;
      nodeWrapper = new NodeWrapper(subscriber,deviceModel);
      extraStatus = status;

      return fragment;

   }

   // These are plain click listeners, unlike the panel controls, which use touch listeners from
   // bindTouch.
   private void bindOnClick() {
      this.okBtn.setOnClickListener(view -> ExtraFeaturedMultiPurpose.this.clickOK(view));
      this.cancelBtn.setOnClickListener(view -> ExtraFeaturedMultiPurpose.this.clickcancel(view));
      this.option_setting_btn.setOnClickListener( view -> openSettings());
   }
   private View dialogView;
   private ImageView[] primaryButtons;

   // Gives the builder a hidden view as its custom title, so the dialog shows no title area.
   // dialogBuilder must already be assigned, which onCreateDialog does first.
   private void createToast() {
      TextView toast = new TextView(getContext());
      toast.setVisibility(View.GONE);
      dialogBuilder.setCustomTitle(toast);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Every later step dereferences the static nodeWrapper, so its absence is passed to
      // closeWhenLost here.
      closeWhenLost(nodeWrapper == null);
   }

   private void initButtons() {
      // This order fixes the button types set in layoutButtons: indices 0..8 become types 0..8 and
      // indices 9..16 form four pairs.
      ImageView[] iconArray =
              {this.vol_up1, this.vol_down1, this.ch_up1, this.ch_down1, this.up, this.down,
                      this.right, this.left, this.ok, this.vol_up2, this.vol_up3, this.vol_down2, this.vol_down3, this.ch_up2, this.ch_up3, this.ch_down2, this.ch_down3 };

      ImageView[] modeArray = { this.ml_auto_mode, this.ml_cool_mode, this.ml_dry_mode,
              this.ml_fan_mode, this.ml_heat_mode };

      ImageView[] extraArray = { this.ml_power, this.ml_setting, this.ml_swing_mode};

      this.primaryButtons = iconArray;
      this.modeButtons = modeArray;

      // Nine entries, one per keypad type 0..8; the pressed drawables are full circle images shown
      // on the shared circle view, not on the button itself.
      int[] normalIdList =
              { R.drawable.mp_circle, R.drawable.mp_circle, R.drawable.mp_circle, R.drawable.mp_circle, R.drawable.mp_circle,
                      R.drawable.mp_circle,R.drawable.mp_circle,R.drawable.mp_circle,R.drawable.mp_circle};
      int[] pressedIdList =
              { R.drawable.mp_cupperleft, R.drawable.mp_clowerleft, R.drawable.mp_cupperright,
                      R.drawable.mp_clowerright, R.drawable.mp_cup, R.drawable.mp_cdown,R.drawable.mp_cright,R.drawable.mp_cleft,R.drawable.mp_cok};

      int[] normalModeIdList = { R.drawable.ac_auto_mode, R.drawable.ac_cool_mode, R.drawable.ac_dry_mode,
              R.drawable.ac_fan_grey, R.drawable.ac_heat_mode};
      int[] pressedModeIdList = { R.drawable.ac_auto_highlight, R.drawable.ac_cool_highlight, R.drawable.ac_dry_highlight,
              R.drawable.ac_fan_highlight, R.drawable.ac_heat_highlight};

      int[] normalExtraIdList =  {R.drawable.tv_power,R.drawable.tv_setting,R.drawable.ac_swing_enable};
      this.buttons.clear();

      View dtView = this.view_multi_purpose;
      int[] pressedExtraIdList =  {R.drawable.tv_powerp,R.drawable.tv_settingp,R.drawable.ac_swing_enable};

      // Deferred because layoutButtons needs the panel's measured size.
      HexCodec.runAfterLayout(dtView,
              () -> layoutButtons(normalIdList, pressedIdList, normalModeIdList
                      , pressedModeIdList,extraArray,normalExtraIdList,pressedExtraIdList));

   }
   // Example: tempSpeed 5, fanSpeed 7, swingDirection 2 and modeIndex 1 pack to 0x00572001. Each
   // field fits a nibble because of the ranges the other methods keep.
   private void sendCommand() {
      int commMode = tempSpeed << 20 | fanSpeed << 16 | swingDirection << 12 | modeIndex << 0;
      nodeWrapper.setPackedValue(commMode);
      // The address carries power in bit 0: 0x81 when on, 0x80 when off.
      nodeWrapper.setAddress(0x80 | (this.powerStatus ? (byte) 1 : (byte) 0));
      NodeDisplayState node = nodeWrapper.getNode();
      if (node != null) {
         String msg;
         // A false result is treated as sending too fast: the user gets a warning toast and
         // speech, and the success text is only logged.
         if (ModenControlCommands.sendNodeFade( node, 5, true,true)) {
            msg = "key 傳送! ";
         } else {
            msg = getString(R.string.mesg_operation_too_fast);
            ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
            MainActivity.speakIfEnabled(msg);
         }
         Log.d("DDD", msg + String.format("%08X", nodeWrapper.getPackedValue()));
      }
   }

   // Every press and release plays the click sound and a 10 ms vibration before the type-specific
   // handling.
   private void onButtonAction(ButtonState button, boolean down2) {
      audioManager.playSoundEffect(MainActivity.clickEffectType,MainActivity.clickEffectVolume);
      vibrator.vibrate(10);
      ImageView view = button.view;
      // Keypad types share the circle image: press shows the button's pressed drawable and release
      // restores the normal one.
      if (button.type <= 8) {
         if (down2) {
            this.ac_circle.setImageResource(button.pressedIcon);
         } else {
            this.ac_circle.setImageResource(button.normalIcon);
         }
         // Release ends here, so a keypad key sends one command per press.
         if (!down2) {
            return;
         }
         // Types 0/1 change tempSpeed, 2/3 change fanSpeed, 8 stops swinging, and 4..7 choose a
         // direction.
         if (button.type == 0 || button.type == 1) {
            adjustTemperature(button,0);
         } else if (button.type == 2 || button.type == 3) {
            adjustFanSpeed(button,0);
         } else if (button.type == 8) {
            stopDirection();
         } else {
            selectDirection(button);
         }
      } else {
         switch (button.type) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
               // Modes act only on press; release returns before any command is sent.
               if (down2) {
                  selectMode(button);
                  break;
               } else {
                  return;
               }
            case 14:
               // The icon follows the state before the toggle: pressing while on shows the pressed
               // power-off image, and on release powerStatus is already off, so the off icon
               // stays, and the reverse when off.
               if (this.powerStatus) {
                  view.setImageResource(down2 ? R.drawable.tv_poweroffp : button.normalIcon);
               } else {
                  view.setImageResource(down2 ? button.pressedIcon : R.drawable.tv_poweroff);
               }
               if (!down2) {
                  return;
               }
               // Toggled only on press, then announced; the command sent below carries the new
               // state in the address.
               this.powerStatus = !this.powerStatus;
               updatePower(button);
               break;
            // Settings only opens the settings view and, being type 15, sends no command.
            case 15:
               this.ml_setting.setImageResource(down2 ? button.pressedIcon : button.normalIcon);
               if (!down2) {
                  return;
               }
               openSettings();

               break;
         }
      }

      if (down2 && button.type != 15) {
         sendCommand();
      }
   }

   // Reads only bytes 0, 1, 3, 5 and 6 of a 7-byte frame; any other length or null returns false
   // and changes nothing. The return value is not used by either caller.
   private boolean parseStatus(byte[] status) {
      if (status != null && status.length == 7) {
         // UNICAST ADDRESS is first two bytes
         int unicastAddress = (((int) status[0] & 0xff) << 8) | ((int) status[1] & 0xff);
         // A frame for another unicast address returns true without touching any state. This
         // dereferences the wrapper's node, so a 7-byte frame needs one to be set.
         if (unicastAddress != nodeWrapper.getNode().node.getUnicastAddress()) {
            return true;
         }
         // Byte 3 holds both speeds: 0x7B gives tempSpeed 7 and fanSpeed 11; a nibble cannot
         // exceed 15, so only the lower bound needs clamping.
         this.tempSpeed = (status[3] & 0xf0) >>  4;
         this.fanSpeed = (status[3] & 0xf);
         if (this.tempSpeed < 3) {
            this.tempSpeed = 3;
         }
         if (this.fanSpeed < 3) {
            this.fanSpeed = 3;
         }
         // Passing no button and 0 refreshes labels and sliders without a toast or speech.
         adjustTemperature(null,0);
         adjustFanSpeed(null,0);

         // The frame carries no direction, so it is reset to stopped.
         this.swingDirection = 0;

         // Capped at 4 because selectMode indexes modeButtons and modeNameList with it.
         this.modeIndex = status[5]  & 0xf;
         if (this.modeIndex > 4) {
            this.modeIndex = 4;
         }
         selectMode(null);
         // Passing null makes updatePower set the icon silently instead of announcing.
         this.powerStatus = (status[6] & 1) != 0;
         updatePower(null);
         return true;
      }
      return false;
   }

   @SuppressLint("ClickableViewAccessibility")
   private void bindTouch(ButtonState button) {
      button.getView().setOnTouchListener( (v, event) -> ExtraFeaturedMultiPurpose.this.onAction(button, v, event));
   }

   private void openSettings() {
      String msg = getString(R.string.action_settings);
      MainActivity.speakIfEnabled(msg);
      ToastHelper.show(msg,ToastHelper.DISPLAY_DURATION,ToastHelper.TYPE_INFO,false);
      // The settings view gets the same shared wrapper, and this fragment is passed as its host.
      ML_SettingView.newInstance("", "", nodeWrapper).showFor(this);
   }

   @SuppressLint("DefaultLocale")
   private void adjustTemperature(ButtonState button, int value) {
      String msg= "";
      if (button != null) {
         if (button.type == 1) {
            this.tempSpeed -= 2;
            msg = temp_speed_uv[1];
            if (this.tempSpeed < 3) {
               this.tempSpeed = 3;
            }
         } else {
            this.tempSpeed += 2;
            msg = temp_speed_uv[0];
            if (this.tempSpeed > 15) {
               this.tempSpeed = 15;
            }
         }
         MainActivity.speakIfEnabled(msg);
         ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
      } else {
         if (value > 0) {
            msg = temp_speed_uv[0];
         } else if (value < 0) {
            msg = temp_speed_uv[1];
         }
         if (msg.length() > 0) {
            MainActivity.speakIfEnabled(msg);
            ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
         }
      }
      // Percent of 15, truncated: 3 shows 20%, 5 shows 33%, 15 shows 100%; 2 or less shows 00%.
      this.ml_temp_speed.setText(String.format("%02d%%",  this.tempSpeed <= 2 ? 0 : (int) ((((float) this.tempSpeed ) / 15.0f) * 100.0f)));
      // Inverse of the slider mapping: 3 gives progress 0, 7 gives 2, and 15 gives 6; an even
      // value from a status, such as 4, rounds to progress 1.
      this.ml_tempSpeedSliderBar.setSelection((int)(((tempSpeed + 1) / 2.0f) + 0.5 - 2.0));

   }


   @SuppressLint("DefaultLocale")
   private void adjustFanSpeed(ButtonState button, int value) {

      String msg="";
      if (button != null) {
         if (button.type == 3) {
            this.fanSpeed -= 2;
            msg = left_speed_uv[1];
            if (this.fanSpeed < 3) {
               this.fanSpeed = 3;
            }
         } else {
            this.fanSpeed += 2;
            msg = left_speed_uv[0];
            if (this.fanSpeed > 15) {
               this.fanSpeed = 15;
            }
         }
         MainActivity.speakIfEnabled(msg);
         ToastHelper.show(msg,  ToastHelper.DISPLAY_DURATION,  ToastHelper.TYPE_INFO, false);
      } else {
         if (value > 0) {
            msg = left_speed_uv[0];
         } else if (value < 0) {
            msg = left_speed_uv[1];
         }
         if (msg.length() > 0) {
            MainActivity.speakIfEnabled(msg);
            ToastHelper.show(msg,  ToastHelper.DISPLAY_DURATION,  ToastHelper.TYPE_INFO, false);
         }

      }
      this.ml_fan_speed.setText(String.format("%02d%%",  this.fanSpeed <= 2 ? 0 : (int) ((((float) this.fanSpeed ) / 15.0f) * 100.0f)));
      this.ml_fanSpeedSliderBar.setSelection((int)(((fanSpeed + 1) / 2.0f) + 0.5 - 2.0));

   }

   @SuppressLint("DefaultLocale")
   private void selectMode(ButtonState button) {
      ImageView sel;
      // With no button, the icon at the current modeIndex is re-selected, as parseStatus needs
      // after reading a mode from a frame.
      if (button == null) {
         int type = this.modeIndex;
         ImageView[] modeViews = this.modeButtons;
         sel = modeViews[type];
         button = this.buttons.get(sel);
      } else {
         sel = button.view;
      }

      int i = 0;
      // modeIndex becomes the array position, which equals type minus 9; tapping dry (type 11)
      // gives 2.
      for (ImageView icon : this.modeButtons) {
         if (icon == sel) {
            Objects.requireNonNull(button);
            sel.setImageResource(button.pressedIcon);
            this.modeIndex = i;
         } else {
            ButtonState state = this.buttons.get(icon);
            Objects.requireNonNull(state);
            icon.setImageResource(state.normalIcon);
         }
         i++;
      }
      this.ml_message_view.setText(this.modeNameList[this.modeIndex]);
      MainActivity.speakIfEnabled(this.modeNameList[this.modeIndex]);

   }

   // Only clears the direction and announces it; onButtonAction sends the command afterwards.
   private void stopDirection() {

      this.swingDirection = 0;
      MainActivity.speakIfEnabled(getString(R.string.stop));
      ToastHelper.show(getString(R.string.stop), ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);

   }

   // Null is the status path and only sets the icon; a button means a user toggle, which only
   // announces, because onButtonAction already set the icon.
   private void updatePower(ButtonState button){

      if (button == null) {
         this.ml_power.setImageResource(this.powerStatus ? R.drawable.tv_power : R.drawable.tv_poweroff);
      } else {
         String msg;
         if (this.powerStatus) {
            msg = powerOnOff[1];

         } else {
            msg = this.powerOnOff[0];

         }
         MainActivity.speakIfEnabled(msg);
         ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);

      }
   }

   // Up gives 1, down 2, left 4 and right 8; the message comes from directionList entries 0, 1, 2
   // and 3 in that same order.
   private void selectDirection(ButtonState button) {
      String msg = "";
      switch (button.type) {
         case 5:
            this.swingDirection = 2;
            msg = this.tvDirection[1];
            break;
         case 7:
            this.swingDirection = 4;
            msg =  this.tvDirection[2];

            break;
         case 4:
            this.swingDirection = 1;
            msg = this.tvDirection[0];

            break;
         case 6:
            this.swingDirection = 8;
            msg = this.tvDirection[3];

            break;
      }
      MainActivity.speakIfEnabled(msg);
      ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);

   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      bindView();
      ButterKnife.bind(this,dialogView);
      (this.dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog)).setView(dialogView);
      // Back presses and outside touches cannot close the dialog, so it closes only through OK or
      // cancel, which both commit and stop observing.
      setCancelable(false);
      createToast();
      bindOnClick();
      initButtons();

      return super.onCreateDialog(savedInstanceState);
   }

}
