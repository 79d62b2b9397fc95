/*
 * Builds a non-cancellable, paged dialog for one mesh node or one group, and sends its inputs to
 * the shared MainActivity.nodeController.sandClockPanel. newInstance stores the target in a static
 * field before the fragment is created. onCreateDialog then inflates and binds the layout, resets
 * the panel and wires up three pages: role, user, and a system page that exists only in debug
 * mode. Two-digit hex fields push each byte into the panel as soon as a valid pair is typed, and
 * the sliders and radio buttons push temperature, TTL, timer and color values. The query and
 * setting buttons turn the panel's state into node or group commands, and query addresses are
 * first checked against a fixed table of inclusive ranges.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.slider.RangeSlider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.ModenControl.Adapter.MyHistoryAdapter;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.node.AddressPair;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.node.NodeWrapper;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

@SuppressLint("NonConstantResourceId")
public class DialogParamSetting extends BaseDialogFragment
		implements MyHistoryAdapter.HistoryItemListener {


	/**
	 * Static so that newInstance can hand over the node or group before the instance builds its
	 * views. Every instance reads this same value, so another call to newInstance replaces the
	 * target of any dialog that is already open.
	 */
	@SuppressLint("StaticFieldLeak")
	private static NodeWrapper targets = null;
	private        View        dialogView;
	@BindView(R.id.roleSettingContainer)
	View        roleSettingContainer;
	@BindView(R.id.userContainer)
	View        userContainer;
	@BindView(R.id.sysContainer)
	View        sysContainer;
	@BindView(R.id.ttlContainer)
	View        ttlContainer;
	@BindView(R.id.temperatureContainer)
	View        temperatureContainer;
	@BindView(R.id.titleName)
	TextView    titleName;
	@BindView(R.id.settingBtn)
	ImageButton settingBtn;
	@BindView(R.id.query_btn)
	ImageButton query_btn;
	@BindView(R.id.address_1th)
	EditText    address_1th;
	@BindView(R.id.address_2th)
	EditText    address_2th;
	@BindView(R.id.address_3th)
	EditText    address_3th;
	@BindView(R.id.address_4th)
	EditText    address_4th;
	@BindView(R.id.role_address_1th)
	EditText    role_address_1th;
	@BindView(R.id.role_address_2th)
	EditText    role_address_2th;
	@BindView(R.id.role_address_3th)
	EditText    role_address_3th;
	@BindView(R.id.role_address_4th)
	EditText    role_address_4th;
	@BindView(R.id.data_1th)
	EditText    data_1th;
	@BindView(R.id.data_2th)
	EditText    data_2th;
	@BindView(R.id.data_3th)
	EditText    data_3th;
	@BindView(R.id.role_data_1th)
	EditText    role_data_1th;
	@BindView(R.id.role_data_2th)
	EditText    role_data_2th;
	@BindView(R.id.role_data_3th)
	EditText    role_data_3th;
	@BindView(R.id.role_data_4th)
	EditText    role_data_4th;
	@BindView(R.id.data_4th)
	EditText    data_4th;
	@BindView(R.id.pageDown)
	ImageButton pageDown;
	@BindView(R.id.pageUp)
	ImageButton pageUp;
	@BindView(R.id.cancel_btn)
	ImageButton cancel_btn;
	@BindView(R.id.ok_btn)
	ImageButton ok_btn;
	@BindView(R.id.timer1Image)
	ImageButton timer1Image;
	@BindView(R.id.timer2Image)
	ImageButton timer2Image;
	@BindView(R.id.role_edtAddressCancel)
	ImageButton role_edtAddressCancel;
	@BindView(R.id.role_edtDataCancel)
	ImageButton role_edtDataCancel;
	@BindView(R.id.edtAddressCancel)
	ImageButton edtAddressCancel;
	@BindView(R.id.edtDataCancel)
	ImageButton edtDataCancel;
	@BindView(R.id.method_selection)
	RadioGroup  method_selection;
	@BindView(R.id.historyView)
	RecyclerView historyView;
	//  ui query element
	@BindView(R.id.temperature_rangeBar)
	RangeSlider   temperature_rangeBar;
	@BindView(R.id.temperature_textRange_lo)
	TextView      temperature_textRange_lo;
	@BindView(R.id.temperature_textRange_hi)
	TextView      temperature_textRange_hi;
	@BindView(R.id.ttl_value_slider)
	RangeSlider   ttl_value_slider;
	@BindView(R.id.cooling_method1)
	RadioButton   cooling_method1;
	@BindView(R.id.cooling_method2)
	RadioButton   cooling_method2;
	@BindView(R.id.timer1RangeSlider)
	RangeSlider   timer1RangeSlider;
	@BindView(R.id.timer2RangeSlider)
	RangeSlider   timer2RangeSlider;
	@BindView(R.id.timer1_btn)
	TextView      timer1_btn;
	@BindView(R.id.timer2_btn)
	TextView      timer2_btn;
	/**
	 * Inclusive address windows, filled by initRanges and searched by isValidAddress. The list is
	 * cleared before it is refilled, so rebuilding the views does not duplicate entries.
	 */
	private        List<Range> ranges       = new ArrayList<>();
	/**
	 * Each array holds four two-hex-digit byte fields, most significant byte first, as
	 * onHistorySelected fills them. Index 3 of both address arrays is the byte that must be a
	 * multiple of 4.
	 */
	private EditText[] roleAddressFields;
	private EditText[] roleDataFields;
	private EditText[] addressFields;
	private EditText[] dataFields;
	/**
	 * After setupTitleAndPages this always names a non-null entry of pages, because the page
	 * buttons skip null slots.
	 */
	private int      pageIndex = 0; // 0: role settings  1: user settings 2: system settings
	/**
	 * Slot 2 stays null unless MainActivity.debugMode is set when setupTitleAndPages runs, which
	 * keeps the system page out of the rotation.
	 */
	private View[]   pages     = {null, null, null};
	/**
	 * Ignores the value passed in and re-reads both thumbs, so a drag of either thumb goes through
	 * the same clamping.
	 */
	private void onTemperatureChanged(com.google.android.material.slider.RangeSlider rangeSlider, float unused, boolean fromUser){
		this.clampTemperatureRange();

	}

	/**
	 * One button with two meanings: on the user page it calls sendSettingCommand with false, and
	 * on the role and system pages it calls queryAddress with true.
	 */
	private void onQueryClick(View unused_view){
		if (this.pageIndex == 1) {
			this.sendSettingCommand(false);

		}
		else {
			this.queryAddress(true);

		}

	}

	/**
	 * The mirror of onQueryClick with each flag inverted: sendSettingCommand(true) on the user
	 * page, otherwise queryAddress(false).
	 */
	private void onSettingClick(View unused_view){
		if (this.pageIndex == 1) {
			this.sendSettingCommand(true);

		}
		else {
			this.queryAddress(false);

		}

	}

	/**
	 * Each setText("") fires that field's watcher with empty text, which writes 0 to the matching
	 * payload C byte, so clearing also zeroes those bytes before focus returns to the first field.
	 */
	private void onRoleDataCancelClick(View unused_view){
		this.role_data_1th.setText("");
		this.role_data_2th.setText("");
		this.role_data_3th.setText("");
		this.role_data_4th.setText("");
		this.role_data_1th.requestFocus();
	}

	/**
	 * Clearing through setText makes each role address watcher call setDefaultPayload with 0 for
	 * its byte.
	 */
	private void onRoleAddressCancelClick(View unused_view){
		this.role_address_1th.setText("");
		this.role_address_2th.setText("");
		this.role_address_3th.setText("");
		this.role_address_4th.setText("");
		this.role_address_1th.requestFocus();
	}

	/**
	 * The empty text reaches the address watchers, which zero all four payload A bytes.
	 */
	private void onAddressCancelClick(View unused_view){
		this.address_1th.setText("");
		this.address_2th.setText("");
		this.address_3th.setText("");
		this.address_4th.setText("");
		this.address_1th.requestFocus();

	}

	/**
	 * The empty text reaches the data watchers, which zero all four payload B bytes.
	 */
	private void onDataCancelClick(View unused_view){
		this.data_1th.setText("");
		this.data_2th.setText("");
		this.data_3th.setText("");
		this.data_4th.setText("");
		this.data_1th.requestFocus();

	}

	/**
	 * Steps forward with wrap-around and keeps stepping past null slots. With debug mode off, page
	 * 1 goes to 2, finds null and wraps to 0; the loop ends because slots 0 and 1 are always set.
	 */
	private void onPageDownClick(View unused_view){
		do {
			this.pageIndex = (this.pageIndex + 1) % this.pages.length;

		}
		while (this.pages[this.pageIndex] == null);
		this.updatePageVisibility();

	}

	/**
	 * Steps backward, wrapping from 0 to pages.length - 1. With slot 2 null, going up from page 0
	 * tries 2 and then settles on 1.
	 */
	private void onPageUpClick(View unused_view){
		do {
			this.pageIndex = ((this.pageIndex > 0) ? this.pageIndex : this.pages.length) - 1;

		}
		while (this.pages[this.pageIndex] == null);
		this.updatePageVisibility();

	}

	/**
	 * Called after field index has accepted a valid byte. It moves focus to the next empty field
	 * in circular order; if all four bytes are filled, it drops focus and hides the soft keyboard.
	 */
	private void focusNextAddress(int index){
		for (int offset = 0; offset < this.addressFields.length; ++offset) {
			// Offsets 0..3 visit the other three fields and finally index itself, so for index 1
			// the order is 2, 3, 0, 1. The field just filled holds two characters, so that last
			// probe never stops the search.
			int idx = (index + offset + 1) % 4;
			if (this.addressFields[idx].length() == 0) {
				this.addressFields[idx].requestFocus();
				return;
			}
		}
		this.addressFields[index].clearFocus();
		InputMethodManager inputManager = (InputMethodManager) this.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(this.addressFields[index].getWindowToken(), 0);

	}

	/**
	 * The same circular search as focusNextAddress, run over the data fields.
	 */
	private void focusNextData(int index){
		for (int offset = 0; offset < this.dataFields.length; ++offset) {
			int idx = (index + offset + 1) % 4;
			if (this.dataFields[idx].length() == 0) {
				this.dataFields[idx].requestFocus();
				return;
			}
		}
		this.dataFields[index].clearFocus();
		InputMethodManager inputManager = (InputMethodManager) this.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(this.dataFields[index].getWindowToken(), 0);

	}

	/**
	 * The same search over the role data fields. Role address fields have no such helper, so a
	 * valid role address byte leaves focus where it is.
	 */
	private void focusNextRoleData(int index){
		for (int offset = 0; offset < this.roleDataFields.length; ++offset) {
			int idx = (index + offset + 1) % 4;
			if (this.roleDataFields[idx].length() == 0) {
				this.roleDataFields[idx].requestFocus();
				return;
			}
		}
		this.roleDataFields[index].clearFocus();
		InputMethodManager inputManager = (InputMethodManager) this.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(this.roleDataFields[index].getWindowToken(), 0);

	}

	/**
	 * Must run before the fragment creates its dialog, because onCreateDialog and every handler
	 * read the static targets set here. The two strings go into the argument bundle under TITLE
	 * and MESSAGE, together with MATCH_PARENT set to true.
	 */
	public static DialogParamSetting newInstance(String titleResID, String messageResID, int canCancel, MeshGroup group, NodeDisplayState node){
		Bundle data = new Bundle();
		DialogParamSetting dialog = new DialogParamSetting();
		data.putString("TITLE",titleResID);
		data.putBoolean("MATCH_PARENT",true);
		data.putString("MESSAGE",messageResID);
		dialog.setArguments(data);
		targets = new NodeWrapper(group, node);

		return dialog;

	}

	/**
	 * OK and cancel both only dismiss the dialog; neither one sends a command.
	 */
	private void bindClickListeners(){
		this.ok_btn.setOnClickListener(v -> this.onOkClick(v));
		this.cancel_btn.setOnClickListener(v -> this.onCancelClick(v));

	}

	/**
	 * Wires the temperature, TTL, cooling method and timer controls to the panel. The timer start
	 * positions are set last, after the listeners and label formatters are attached.
	 */
	@SuppressLint({"DefaultLocale", "UseCompatLoadingForDrawables"})
	private void setupControls(){
		// The slider value is truncated to an int level before it reaches setDelayLevel.
		this.ttl_value_slider.addOnChangeListener((RangeSlider slider,float v,boolean fromUser) -> MainActivity.nodeController.sandClockPanel.setDelayLevel( (int)v));
		this.temperature_rangeBar.addOnChangeListener((RangeSlider slider,float v,boolean fromUser) -> this.onTemperatureChanged(slider, v, fromUser));
		// The change listener only reacts to later changes, so the starting thumb positions are
		// sent to the panel and written to the labels once here.
		List<Float> ranges = this.temperature_rangeBar.getValues();
		MainActivity.nodeController.sandClockPanel.setSliderValues(ranges.get(0).intValue(), ranges.get(1).intValue());
		this.temperature_textRange_lo.setText(String.format("%2.0f", ranges.get(0)));
		this.temperature_textRange_hi.setText(String.format("%2.0f", ranges.get(1)));
		// The first cooling button selects color index 0 and any other checked id selects 1. The
		// next line sets 1 directly because the listener only sees later changes.
		this.method_selection.setOnCheckedChangeListener((group,id) -> MainActivity.nodeController.sandClockPanel.setColorIndex((id == R.id.cooling_method1) ? 0 : 1));
		MainActivity.nodeController.sandClockPanel.setColorIndex(1);
		this.query_btn.setOnClickListener(v -> this.onQueryClick(v));
		this.settingBtn.setOnClickListener(v -> this.onSettingClick(v));
		MainActivity.nodeController.sandClockPanel.bindViews(this.temperature_rangeBar, this.ttl_value_slider,
				this.cooling_method1, this.cooling_method2, this.timer1RangeSlider,
				this.timer2RangeSlider, this.timer1_btn, this.timer2_btn, this.timer1Image, this.timer2Image);
		// Without an accepted provisioning key, the TTL and temperature sliders and both cooling
		// buttons are disabled, their containers get the disabled background and the thumbs turn
		// gray. The timers stay usable.
		if (!MainActivity.provKeyAccepted) {
			this.ttlContainer.setBackground(getResources().getDrawable(R.drawable.background_disable));
			this.temperatureContainer.setBackground(getResources().getDrawable(R.drawable.background_disable));
			this.ttl_value_slider.setEnabled(false);
			this.temperature_rangeBar.setEnabled(false);
			this.cooling_method1.setClickable(false);
			this.cooling_method1.setEnabled(false);
			this.cooling_method2.setClickable(false);
			this.cooling_method2.setEnabled(false);
			ColorStateList colors = ColorStateList.valueOf(Color.GRAY);
			this.ttl_value_slider.setThumbTintList(colors);
			this.temperature_rangeBar.setThumbTintList(colors);

		}
		// The TTL row is visible only in debug mode, whatever the outcome of the key check above.
		this.ttlContainer.setVisibility(MainActivity.debugMode?View.VISIBLE:View.GONE);
		// The cast applies before the multiply, so the label is (int)(value+1)*10. At position 1
		// this shows 20 in second units, or 2^(1+1) = 4 otherwise; timer2 at its start position 3
		// shows 40 or 16.
		this.timer1RangeSlider.setLabelFormatter(value -> MainActivity.nodeController.sandClockPanel.isSecondUnit() ?String.format("%d",(int)(value+1)*10) :String.format("%d",(int)Math.pow(2,value+1)));
		this.timer2RangeSlider.setLabelFormatter(value -> MainActivity.nodeController.sandClockPanel.isMinuteUnit() ?String.format("%d",(int)(value+1)*10):String.format("%d",(int)Math.pow(2,value+1)));
		// The text and the image of each timer both toggle that timer's unit flag on the panel.
		this.timer1_btn.setOnClickListener(v -> MainActivity.nodeController.sandClockPanel.setSecondUnit(!MainActivity.nodeController.sandClockPanel.isSecondUnit()));
		this.timer1Image.setOnClickListener(v -> MainActivity.nodeController.sandClockPanel.setSecondUnit(!MainActivity.nodeController.sandClockPanel.isSecondUnit()));
		this.timer2_btn.setOnClickListener(v -> MainActivity.nodeController.sandClockPanel.setMinuteUnit(!MainActivity.nodeController.sandClockPanel.isMinuteUnit()));
		this.timer2Image.setOnClickListener(v -> MainActivity.nodeController.sandClockPanel.setMinuteUnit(!MainActivity.nodeController.sandClockPanel.isMinuteUnit()));
		// Slider positions are truncated to int levels before they reach the panel.
		this.timer1RangeSlider.addOnChangeListener((slider,f,fromUser) ->MainActivity.nodeController.sandClockPanel.updateSecondLevel((int)f) );
		this.timer2RangeSlider.addOnChangeListener((slider,f,fromUser) ->MainActivity.nodeController.sandClockPanel.updateMinuteLevel((int)f) );
		this.timer1RangeSlider.setValues(1.0f);
		this.timer2RangeSlider.setValues(3.0f);

	}

	/**
	 * Builds the role page arrays and listeners. Role data bytes go to setPayloadC and role
	 * address bytes to setDefaultPayload, and the role data array is also handed to the panel
	 * through setMinuteFields.
	 */
	private void setupRoleFields(){
		EditText[] address = { this.role_address_1th, this.role_address_2th, this.role_address_3th, this.role_address_4th};
		EditText[] data = { this.role_data_1th, this.role_data_2th, this.role_data_3th, this.role_data_4th};
		this.roleAddressFields = address;
        this.roleDataFields    = data;
		// fieldIndex is a per-iteration copy because the anonymous watcher needs an effectively
		// final index.
		for (int idx = 0; idx < this.roleDataFields.length; ++idx) {
			int fieldIndex = idx;
			this.roleDataFields[idx].addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){
				}

				@Override
				public void afterTextChanged(Editable s){
					// A byte is checked only once both characters are present, so one character
					// stays pending and an empty field resets its byte to 0. An invalid pair such
					// as "ZZ" is wiped, and that wipe re-enters this watcher with length 0, which
					// zeroes the byte.
					if (s.length() == 2) {
						if (DialogParamSetting.this.applyRoleField(fieldIndex, false)) {
							DialogParamSetting.this.focusNextRoleData(fieldIndex);

						}
						else {
							DialogParamSetting.this.roleDataFields[fieldIndex].setText("");

						}

					}
					else if (s.length() == 0) {
						MainActivity.nodeController.sandClockPanel.setPayloadC(fieldIndex, 0);

					}

				}

			});

		}
		for (int idx = 0; idx < this.roleAddressFields.length; ++idx) {
			int fieldIndex = idx;
			this.roleAddressFields[idx].addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){
				}

				@Override
				public void afterTextChanged(Editable s){
					// Unlike the other three groups, a valid role address byte is applied inside
					// the condition but does not move focus. An invalid one is cleared, which
					// re-enters with length 0 and calls setDefaultPayload with 0.
					if (s.length() == 2 && !DialogParamSetting.this.applyRoleField(fieldIndex, true)) {
						DialogParamSetting.this.roleAddressFields[fieldIndex].setText("");
					}
					else if (s.length() == 0) {
						MainActivity.nodeController.sandClockPanel.setDefaultPayload(fieldIndex, 0);
					}
				}

			});

		}
		this.role_edtDataCancel.setOnClickListener(v -> this.onRoleDataCancelClick(v));
		this.role_edtAddressCancel.setOnClickListener(v -> this.onRoleAddressCancelClick(v));
		MainActivity.nodeController.sandClockPanel.setMinuteFields(this.roleDataFields);

	}

	/**
	 * Wires the history list and the user page byte fields: address bytes go to setPayloadA and
	 * data bytes to setPayloadB. initRanges runs last, so the range table exists before
	 * queryAddress can be used.
	 */
	private void setupHistoryAndFields(){
		ArrayList<AddressPair> list_data = new ArrayList<>();
		// The list starts empty. The panel receives the adapter below, and this dialog gets
		// selections through onHistorySelected.
		MyHistoryAdapter adapter = new MyHistoryAdapter(requireContext(), list_data);
		this.historyView.setLayoutManager(new LinearLayoutManager(requireContext()));
		this.historyView.setHasFixedSize(true);
		adapter.setHasStableIds(true);
		this.historyView.setAdapter(adapter);
		adapter.setListener(this);
		EditText[] address = { this.address_1th, this.address_2th, this.address_3th, this.address_4th};
		EditText[] data = { this.data_1th, this.data_2th, this.data_3th, this.data_4th};
		this.addressFields = address;
        this.dataFields    = data;
		for (int idx = 0; idx < this.addressFields.length; ++idx) {
			int fieldIndex = idx;
			this.addressFields[idx].addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){
				}

				@Override
				public void afterTextChanged(Editable s){
					// Same two-character rule as the role data watcher; a valid address byte
					// advances focus through focusNextAddress.
					if (s.length() == 2) {
						if (DialogParamSetting.this.applyAddressField(fieldIndex, true)) {
							DialogParamSetting.this.focusNextAddress(fieldIndex);

						}
						else {
							DialogParamSetting.this.addressFields[fieldIndex].setText("");

						}

					}
					else if (s.length() == 0) {
						MainActivity.nodeController.sandClockPanel.setPayloadA(fieldIndex, 0);

					}

				}

			});

		}
		// Data bytes skip the multiple-of-4 check, because applyAddressField applies it only when
		// touchAddressBases is true.
		for (int idx = 0; idx < this.dataFields.length; ++idx) {
			int fieldIndex = idx;
			this.dataFields[idx].addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){
				}

				@Override
				public void afterTextChanged(Editable s){
					if (s.length() == 2) {
						if (DialogParamSetting.this.applyAddressField(fieldIndex, false)) {
							DialogParamSetting.this.focusNextData(fieldIndex);

						}
						else {
							DialogParamSetting.this.dataFields[fieldIndex].setText("");

						}

					}
					else if (s.length() == 0) {
						MainActivity.nodeController.sandClockPanel.setPayloadB(fieldIndex, 0);

					}

				}

			});

		}
		this.edtAddressCancel.setOnClickListener(v -> this.onAddressCancelClick(v));
		this.edtDataCancel.setOnClickListener(v -> this.onDataCancelClick(v));
		MainActivity.nodeController.sandClockPanel.setSecondFields(this.dataFields);
		MainActivity.nodeController.sandClockPanel.setHistoryAdapter(adapter);
		this.initRanges();

	}

	/**
	 * A group target shows the group name and hides the query button, and a node target shows the
	 * node name and keeps the button visible. The builder's title is replaced by a hidden
	 * TextView, so this must run after onCreateDialog creates dialogBuilder.
	 */
	private void setupTitleAndPages(){
		if (targets.getGroup() != null) {
			this.titleName.setText(targets.getGroup().getName());
			this.query_btn.setVisibility(View.INVISIBLE);

		}
		else {
			this.titleName.setText(targets.getNode().getName());
			this.query_btn.setVisibility(View.VISIBLE);

		}
		TextView temp_view = new TextView(this.getContext());
		temp_view.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(temp_view);
		this.titleName.setSelected(true);
		// pages is filled before updatePageVisibility, which indexes pages[pageIndex].
		this.pages[0] = this.roleSettingContainer;
		this.pages[1] = this.userContainer;
        if (MainActivity.debugMode) {
            this.pages[2] = this.sysContainer;
        }
		// pageIndex starts at 0, so the role page is shown first.
		this.updatePageVisibility();
		this.pageDown.setOnClickListener(v -> this.onPageDownClick(v));
		this.pageUp.setOnClickListener(v -> this.onPageUpClick(v));

	}

	/**
	 * Keeps the lower thumb within 50..85 and the upper within 90..125, and writes the slider back
	 * only when a value moved. Both labels and the panel are always refreshed. For example, thumbs
	 * at 40 and 130 become 50 and 125, while 70 and 100 pass through unchanged.
	 */
	@SuppressLint("DefaultLocale")
	private void clampTemperatureRange(){
		boolean isDirty = false;
		List<Float> values = this.temperature_rangeBar.getValues();
		// intValue truncates, so a thumb at 72.6 is reported as 72 in the labels and the panel.
		int loTemp = values.get(0).intValue();
		int hiTemp = values.get(1).intValue();
		if (loTemp < 50) {
			loTemp = 50;
			isDirty = true;

		}
		if (loTemp > 85) {
			loTemp = 85;
			isDirty = true;

		}
		if (hiTemp < 90) {
			hiTemp = 90;
			isDirty = true;
		}
		if (hiTemp > 125) {
			hiTemp = 125;
			isDirty = true;
		}
		if (isDirty) {
			this.temperature_rangeBar.setValues(Float.valueOf(loTemp), Float.valueOf(hiTemp));

		}
		this.temperature_textRange_lo.setText(String.format("%d", loTemp));
		this.temperature_textRange_hi.setText(String.format("%d", hiTemp));
		MainActivity.nodeController.sandClockPanel.setSliderValues(loTemp, hiTemp);

	}

	/**
	 * Parses the chosen user page field as hex. When the value is valid it becomes byte index of
	 * payload A for addresses or payload B for data; the return value tells the watcher whether to
	 * keep the text.
	 */
	private boolean applyAddressField(int index, boolean touchAddressBases){
		String text = touchAddressBases ? this.addressFields[index].getText().toString() : this.dataFields[index].getText().toString();
		int value = Integer.MAX_VALUE;
		boolean isValid = false;
		try {
			// Non-hex text throws and leaves isValid false. A two-character input such as "-1"
			// parses to -1 and fails the range check.
			value = Integer.parseInt(text, 16);
			isValid = (value >= 0) && (value <= 255);
			// The last address byte must have its two low bits clear: "A4" (164) passes, and "A5"
			// (165, where 165 & 3 = 1) is rejected.
			if (touchAddressBases && (index == 3)) {
				isValid = isValid && ((value & 0x03) == 0);

			}

		}
		catch (Exception unused) {
		}
		if (isValid) {
			if (touchAddressBases) {
				MainActivity.nodeController.sandClockPanel.setPayloadA(index, value);

			}
			else {
				MainActivity.nodeController.sandClockPanel.setPayloadB(index, value);

			}

		}
		return isValid;

	}

	/**
	 * The same parsing and rules as applyAddressField, applied to the role page fields. Role
	 * addresses go to setDefaultPayload and role data to setPayloadC.
	 */
	private boolean applyRoleField(int index, boolean touchAddressBases){
		String text = touchAddressBases ? this.roleAddressFields[index].getText().toString() : this.roleDataFields[index].getText().toString();
		int value = Integer.MAX_VALUE;
		boolean isValid = false;
		try {
			value = Integer.parseInt(text, 16);
			isValid = (value >= 0) && (value <= 255);
			if (touchAddressBases && (index == 3)) {
				isValid = isValid && ((value & 0x03) == 0);

			}

		}
		catch (Exception unused) {
		}
		if (isValid) {
			if (touchAddressBases) {
				MainActivity.nodeController.sandClockPanel.setDefaultPayload(index, value);

			}
			else {
				MainActivity.nodeController.sandClockPanel.setPayloadC(index, value);

			}

		}
		return isValid;

	}

	/**
	 * Tells the panel the current mode first, then hides every page and shows only the current
	 * one. The loop stops at the first null slot, which after setupTitleAndPages can only be slot
	 * 2.
	 */
	private void updatePageVisibility(){
		MainActivity.nodeController.sandClockPanel.setMode(this.pageIndex);
		for (View view : this.pages) {
			if (view == null) {
				break;

			}
			view.setVisibility(View.INVISIBLE);

		}
		this.pages[this.pageIndex].setVisibility(View.VISIBLE);
		// The role and user pages share one icon set. The system page swaps the icons and shows
		// settingBtn only while MainActivity.pendingSync is set.
		switch (this.pageIndex) {
			case 0:
			case 1:
				this.query_btn.setImageResource(R.drawable.ic_magnifyingglass_on);
				this.settingBtn.setImageResource(R.drawable.ic_settings_orange_24dp);
				this.settingBtn.setVisibility(View.VISIBLE);
				break;
			// Reached through the page buttons once the dialog exists; requireNonNull makes a
			// missing dialog or window fail right away.
			case 2:
				this.query_btn.setImageResource(R.drawable.ic_a_circle);
				this.settingBtn.setImageResource(R.drawable.ic_d_circle);
				this.settingBtn.setVisibility(MainActivity.pendingSync ?View.VISIBLE:View.INVISIBLE);
				Dialog dialog = this.getDialog();
				Objects.requireNonNull(dialog);
				Window window = dialog.getWindow();
				Objects.requireNonNull(window);
				window.setSoftInputMode(4);
				break;

		}

	}

	@SuppressLint("InflateParams")
	private void initViews(){
		this.dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_param_setting, null);
		ButterKnife.bind(this, this.dialogView);
		AudioManager audioManager = (AudioManager) this.requireActivity().getSystemService(Context.AUDIO_SERVICE);
		MainActivity.nodeController.sandClockPanel.reset();
		MainActivity.nodeController.sandClockPanel.setNodeWrapper(targets);

	}

	private void onOkClick(View unused_view){
		this.dismiss();

	}

	private void onCancelClick(View unused_view){
		this.dismiss();

	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

	}

	/**
	 * Each entry is an inclusive start..end pair. The last entry is cast from int, so both bounds
	 * turn negative when widened to long. An int address with the same high bits widens the same
	 * way and still falls inside: int 0xF0000100 is negative and lies between the two widened
	 * bounds.
	 */
	public void initRanges(){
		this.ranges.clear();
		this.ranges.add(new Range(0x00000000, 0x000407FF));
		this.ranges.add(new Range(0x20000000, 0x2000CBFF));
		this.ranges.add(new Range(0x40000000, 0x40002FFF));
		this.ranges.add(new Range(0x40004000, 0x40006FFF));
		this.ranges.add(new Range(0x40008000, 0x4000CFFF));
		this.ranges.add(new Range(0x4000E000, 0x40012FFF));
		this.ranges.add(new Range(0x40014000, 0x40015FFF));
		this.ranges.add(new Range(0x4001C000, 0x4001CFFF));
		this.ranges.add(new Range(0x4001F000, 0x4001FFFF));
		this.ranges.add(new Range(0x40021000, 0x40022FFF));
		this.ranges.add(new Range(0x40024000, 0x40025FFF));
		this.ranges.add(new Range(0x40029000, 0x4002DFFF));
		this.ranges.add(new Range(0x4002F000, 0x4002FFFF));
		this.ranges.add(new Range((int)0xF0000000, (int)0xF00003FF));

	}

	/**
	 * The order matters. Views must be bound before anything touches them, dialogBuilder must
	 * exist before setupTitleAndPages sets its title, and the field arrays are built in the last
	 * two calls, after the setup that doesn't use them.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		this.initViews();
		this.dialogBuilder = new AlertDialog.Builder(this.requireActivity(), R.style.CustomBottomSheetDialog);
        this.dialogBuilder.setView(this.dialogView);
		this.setCancelable(false);
		this.setupTitleAndPages();
		this.bindClickListeners();
		this.setupControls();
		this.setupHistoryAndFields();
		this.setupRoleFields();
		return super.onCreateDialog(savedInstanceState);

	}

	public void queryAddress(boolean addressBases){
		// Queries are node-only; a group target sends nothing and shows nothing.
		if (targets.getGroup() != null) {
			return;
		}
		NodeDisplayState node = targets.getNode();
		int targetAddress;
		// The address to check comes from the panel: its default payload on the role page, and
		// payload A on any other page.
		if (this.pageIndex==0) targetAddress = MainActivity.nodeController.sandClockPanel.getDefaultPayloadValue();
		else targetAddress = MainActivity.nodeController.sandClockPanel.getPayloadAValue();
		// An address outside every range gives an error toast and a spoken message and is logged,
		// and no command is sent.
		if (!isValidAddress(targetAddress)){
			ToastHelper.show("illegal address!", ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
			MainActivity.speakIfEnabled("illegal address!");
			Log.d("DDD",String.format("illegal Address = %08X",targetAddress));
			return;
		}
		Log.d("DDD",String.format("Address = %08X",targetAddress));
		// Sends command 13 or 14 depending on addressBases. A false result is reported as
		// operating too fast.
		if (!ModenControlCommands.sendNodeDimmer(node, true, addressBases ? 13 : 14))
		{
			String mesg = getString(R.string.mesg_operation_too_fast);
			ToastHelper.show(mesg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
			MainActivity.speakIfEnabled(mesg);

		}

	}

	/**
	 * For a node target, sends command 1 or 2; success stays silent and only a refusal is
	 * announced. For a group, only the addressBases variant exists: it sends group command 1 and
	 * announces either success, with the group name, or refusal.
	 */
	public void sendSettingCommand(boolean addressBases){
		String msg;
		int toastDuration;
		int type;
		// A node target is checked first, so the group branch runs only when getNode returns null.
		if (targets.getNode() != null) {
			if (ModenControlCommands.sendNodeDimmer(targets.getNode(), true, addressBases ? 1 : 2))
			{
				return;
			}
			msg = getString(R.string.mesg_operation_too_fast);
			toastDuration = ToastHelper.DISPLAY_DURATION;
			type = ToastHelper.TYPE_WARNING;

		}
		else {
			// A group with addressBases false returns without sending or announcing anything.
			if (!addressBases) {
				return;

			}
			MeshGroup group = targets.getGroup();
			if (!ModenControlCommands.sendGroupDimmer(group, true, 1))
			{
				msg = getString(R.string.mesg_operation_too_fast);
				toastDuration = ToastHelper.DISPLAY_DURATION;
				type = ToastHelper.TYPE_WARNING;
			}
			else {
				msg = group.getName() + " " +  requireContext().getString(R.string.operation_success);
				toastDuration = ToastHelper.DISPLAY_DURATION;
				type = ToastHelper.TYPE_SUCCESS;
			}
		}
		ToastHelper.show(msg,toastDuration, type,false);
		MainActivity.speakIfEnabled(msg);

	}

	/**
	 * Splits the stored address and device values into four bytes, high byte first, as two-digit
	 * uppercase hex. For example, address 0x40021000 fills "40", "02", "10", "00". Each setText
	 * fires the field's watcher with two characters, so the bytes are validated, pushed into
	 * payloads A and B and moved through focus just as if they were typed.
	 */
	@Override
	public void onHistorySelected(AddressPair selection){
		long value = selection.getAddress();
		this.addressFields[0].setText(String.format("%02X",(value >> 24) & 0xFFL));
		this.addressFields[1].setText(String.format("%02X",(value >> 16) & 0xFFL));
		this.addressFields[2].setText(String.format("%02X",(value >> 8) & 0xFFL));
		this.addressFields[3].setText(String.format("%02X",value & 0xFFL));
		value = selection.getDevice();
		this.dataFields[0].setText(String.format("%02X",(value >> 24) & 0xFFL));
		this.dataFields[1].setText(String.format("%02X",(value >> 16) & 0xFFL));
		this.dataFields[2].setText(String.format("%02X",(value >> 8) & 0xFFL));
		this.dataFields[3].setText(String.format("%02X",value & 0xFFL));

	}
	/**
	 * A linear scan with inclusive bounds. It returns false when the list is empty, for example
	 * before initRanges has run.
	 */
	public boolean isValidAddress(long address){
		for (Range range : this.ranges) {
			if ((address >= range.start) && (address <= range.end)) {
				return true;

			}
		}
		return false;

	}

	/**
	 * One inclusive window. The bounds are long, so the comparisons in isValidAddress run on
	 * widened values.
	 */
	private static class Range {

		private long start;
		private long end;

		public Range(long start, long end){
			this.start = start;
			this.end = end;

		}

	}

}
