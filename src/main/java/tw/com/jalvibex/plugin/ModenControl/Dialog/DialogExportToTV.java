/*
 * Sends a user-picked file to a device over the mesh connection in numbered chunks, showing
 * progress in a dialog that keeps the screen on. observeData registers observers on two shared
 * LiveData objects in MainActivity.nodeController and resets shared MainActivity state. The first
 * true on onOffLive marks the device ready, and only after that does tapping the file field open
 * the picker. A successful pick reads the file, sizes chunks from the MTU and sends chunk 0. From
 * then on, vendorLive packets of type 1 request further chunks and a type 2 packet ends the
 * transfer. Exit removes the observers and resets the shared state.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.meshhomepanel.utils.FileUtils;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

@SuppressLint("NonConstantResourceId")
public class DialogExportToTV extends BaseDialogFragment {
	@BindView(R.id.ok_btn)
	TextView ok_btn;
	@BindView(R.id.cancel_btn)
	TextView cancelBtn;
	@BindView(R.id.title_image)
	ImageView titleImage;
	@BindView(R.id.title_name)
	TextView titleName;

	@BindView(R.id.file_edtxt)
	EditText edtFile;
	@BindView(R.id.ota_log)
	TextView ota_log;
	@BindView(R.id.elapsedTime)
	TextView elapsedTime;

	@BindView(R.id.action_ota_force)
	CheckBox action_ota_force;

	@BindView(R.id.image_waiting_view)
	ImageView image_waiting_view;

	private View dialogView;
	public TextView progressView;
	/**
	 * Set by the first true on onOffLive; it gates both the file picker and the sending of the
	 * first chunk.
	 */
	private boolean serverReady;
	/**
	 * Bytes of the last picked file; prepareFirmware hands the updater a copy.
	 */
	private byte[] fileData;
	private Observer<Boolean> readyObserver;
	private Observer<byte[]> frameObserver = null;

	public interface ExitListener {
		void onExportToTvExit();
	}

	/**
	 * Clearing onOffLive to null means a true left over from an earlier session is not replayed,
	 * so readiness must be signalled again; updating stays true until onExitClicked clears it.
	 */
	private void resetMainState() {
		MainActivity.nodeController.onOffLive.setValue(null);
		MainActivity.targetProxyAddresses.clear();
		MainActivity.nodeController.updating = true;
		MainActivity.meshViewModel.reset();
		MainActivity.awaitingTargetProxy = Boolean.TRUE;
		serverReady = false;
	}


	@SuppressLint("InflateParams")
	private void inflateView() {
		View view = requireActivity().getLayoutInflater()
			.inflate(R.layout.dialog_upload_to_tv, null);
		dialogView = view;
		ButterKnife.bind(this, view);
	}

	public static DialogExportToTV newInstance(String title, String message) {
		Bundle args = new Bundle();
		DialogExportToTV frag = new DialogExportToTV();
		args.putString("TITLE", title);
		args.putBoolean("MATCH_PARENT", true);
		args.putString("MESSAGE", message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep screen on
		requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onDestroy() {
		// Pairs with the flag added in onCreate so the screen may sleep again once the dialog is
		// gone.
		requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		inflateView();

		dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog);
		dialogBuilder.setView(dialogView);
		// progressView is a public alias of the elapsed-time label; onOtaProgress writes progress
		// through it.
		progressView = elapsedTime;
		setCancelable(false);
		setupTitle();
		setupButtons();
		observeData();
		action_ota_force.setVisibility(View.GONE);
		return super.onCreateDialog(savedInstanceState);
	}

	private void onExitClicked(View v) {
		MainActivity.nodeController.updating = false;
		// Observers are removed explicitly, and vendorLive is set to null so a leftover request or
		// done packet is not replayed to the next observer.
		MainActivity.nodeController.onOffLive.removeObserver(readyObserver);
		MainActivity.nodeController.vendorLive.removeObserver(frameObserver);
		MainActivity.nodeController.vendorLive.setValue(null);

		MainActivity.meshViewModel.reset();
		// Only a target fragment is told, and it must implement ExitListener or the cast throws.
		if (getTargetFragment() != null) {
			((ExitListener) getTargetFragment()).onExportToTvExit();
		}
		dismiss();
	}

	private void onFileClicked(View v) {
		openFilePicker();
	}

	private void onOtaProgress(byte[] packet) {
		if (packet == null) {
			return;
		}
		// In a type 1 packet, byte 1 is the index of the chunk the device asks for, and the reply
		// is that chunk.
		if (packet[0] == 1) {
			byte chunk = packet[1];
			// chunk is a signed byte, so indices above 127 read as negative and fail the >= 0
			// test; the upper bound is the frame count that prepareFirmware stored through
			// setVersion. Example: with 10 frames, a request for chunk 3 shows 3 / 10 * 100 =
			// 30.00 %.
			if ((chunk >= 0) && chunk < ModenControlCommands.otaUpdater.getVersion()) {
				progressView.setText(String.format("%s    %.2f %%", MainActivity.dataStore.getElapsedTime(), (chunk / (ModenControlCommands.otaUpdater.getVersion() * 1.0f)) * 100));
				byte[] chunkPacket = ModenControlCommands.otaUpdater.buildChunkPacket(chunk);
				MainActivity.meshViewModel.getConnection().writePacket(chunkPacket);
			}
		} else if (packet[0] == 2) {
			ModenControlCommands.otaUpdater.setFirmware(null);
			progressView.setText(String.format("%s    100 %%", MainActivity.dataStore.getElapsedTime()));
			ota_log.append("Transfer done!\n");
			ToastHelper.show("Transfer done!\n", ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
			MainActivity.speakIfEnabled("Transfer done!\n");
		}
	}

	private void onServerReady(Boolean ready) {
		// The null posted by resetMainState arrives here and is ignored.
		if (ready == null) {
			return;
		}
		// Only the first true is acted on; later trues are ignored, and false never clears
		// serverReady.
		if ((!serverReady) && (ready == true)) {
			serverReady = true;
			MainActivity.awaitingTargetProxy = Boolean.FALSE;
			ota_log.append("TV server is ready!");
			ToastHelper.show("TV server is ready!", ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
			MainActivity.speakIfEnabled("TV server is ready!");
		}
	}

	// Launch file picker intent
	@SuppressWarnings("deprecation")
	private void openFilePicker() {
		// Until the device reports ready, a tap only logs a wait message.
		if (!serverReady) {
			ota_log.append("Waiting for TV...");
			return;
		}

		Intent intent;

		// With the Storage Access Framework the document picker is used, otherwise the older
		// get-content chooser; CATEGORY_OPENABLE limits results to URIs that openFileDescriptor
		// can open.
		if (FileUtils.isSafAvailable()) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
		}

		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		// activityDepth is raised here and lowered in onActivityResult, which matches on this same
		// request code 3838.
		MainActivity.activityDepth++;
		startActivityForResult(intent, 3838);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3838) {
			MainActivity.activityDepth--;
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri uri = data.getData();

					ContentResolver rv = requireContext().getContentResolver();
					// A result with no data URI throws NullPointerException here, outside the
					// catches below.
					Objects.requireNonNull(uri);
					// try-with-resources closes the stream and the descriptor even when reading
					// fails.
					try (ParcelFileDescriptor res = rv.openFileDescriptor(uri, "r");
						 InputStream inputStream = new FileInputStream(Objects.requireNonNull(res).getFileDescriptor())) {
						fileData = FileUtils.readAll(inputStream, 8202);
						uri.getLastPathSegment();
						// Update the UI text
						ota_log.setText("File loaded, ready to go!\n");

						// The transfer starts straight after a successful load, with no separate
						// confirm step.
						startOta();

					} catch (FileNotFoundException ife) {
						// FileNotFoundException is caught ahead of its superclass IOException;
						// each failure puts an error in the file field and restores the hint in
						// the log.
						edtFile.setText(R.string.ota_err_file_not_found);
						ota_log.setText(R.string.ota_file_info_hint);
					} catch (IOException ioe) {
						edtFile.setText(R.string.ota_err_io_exception_occurred);
						ota_log.setText(R.string.ota_file_info_hint);
					} catch (IllegalArgumentException tooLarge) {
						edtFile.setText(R.string.ota_err_not_stx_firmware);
						ota_log.setText(R.string.ota_file_info_hint);
					}
				}
			} else {
				// A cancelled or failed pick only logs; the depth counter was already lowered
				// above.
				Log.e("DDD", "Error while opening file browser");
			}
		}
	}

	private void setupButtons() {
		// A single button remains: OK is relabelled as Exit, and tapping the file field opens the
		// picker.
		cancelBtn.setVisibility(View.INVISIBLE);
		ok_btn.setOnClickListener(this::onExitClicked);
		ok_btn.setText(getString(R.string.action_exit));
		edtFile.setOnClickListener(this::onFileClicked);
	}

	private void startOta() {
		// The timer starts first, so the elapsed time includes firmware preparation, which runs
		// even when the device is not ready.
		MainActivity.dataStore.startTimer();
		// set up package
		prepareFirmware();
		if (!serverReady) {
			ToastHelper.show("Device not ready\n", ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
			MainActivity.speakIfEnabled("Device not ready\n");
			return;
		}
		// Chunk 0 is sent unprompted to start the transfer; every later chunk is sent only in
		// reply to a type 1 request in onOtaProgress.
		byte[] packet = ModenControlCommands.otaUpdater.buildChunkPacket(0);
		MainActivity.meshViewModel.getConnection().writePacket(packet);
		Log.d("DDD", "startToP2POTA");
	}

	@SuppressLint("SetTextI18n")
	private void prepareFirmware() {
		// The updater gets its own copy of the whole file, so replacing fileData does not change
		// the array it holds.
		ModenControlCommands.otaUpdater.setFirmware(Arrays.copyOfRange(this.fileData, 0, this.fileData.length));

		// Without a negotiated MTU, the chunk size and frame count stay as the updater already
		// held them.
		if (MainActivity.meshViewModel.getConnection().isMtuNegotiated()) {
			// The chunk payload is the MTU minus 4 bytes. Example: an MTU of 247 gives 243-byte
			// chunks, and a 1000-byte file needs ceil(1000 / 243) = 5 frames, the last carrying 28
			// bytes.
			ModenControlCommands.otaUpdater.setChunkSize(MainActivity.meshViewModel.getConnection().getMtu() - 4);
			Log.d("DDD", "Mtu size = " + ModenControlCommands.otaUpdater.getChunkSize());
			int numOfFrame = (int) Math.ceil(this.fileData.length / (ModenControlCommands.otaUpdater.getChunkSize() * 1.0));
			// Set the total number of frames for the OTA process
			ModenControlCommands.otaUpdater.setVersion(numOfFrame);
			Log.d("DDD", "NumOfFrame = " + ModenControlCommands.otaUpdater.getVersion());
		}
	}

	@SuppressLint("SetTextI18n")
	private void setupTitle() {
		titleImage.setImageResource(R.drawable.ic_node_128px);
		titleName.setText("File Transfer");
		TextView tv = new TextView(getContext());
		tv.setVisibility(View.GONE);
		dialogBuilder.setCustomTitle(tv);
		// Lets the log scroll as lines are appended.
		ota_log.setMovementMethod(new ScrollingMovementMethod());

	}

	@SuppressLint({"SetTextI18n", "DefaultLocale"})
	private void observeData() {
		// Both observers are tied to this fragment's lifecycle, so LiveData drops them when it is
		// destroyed; they are kept in fields so onExitClicked can remove them earlier.
		frameObserver = this::onOtaProgress;
		MainActivity.nodeController.vendorLive.observe(this, frameObserver);
		readyObserver = this::onServerReady;
		MainActivity.nodeController.onOffLive.observe(this, readyObserver);
		// The reset runs after observing, so the null it posts to onOffLive is what the new
		// observer first sees, not a stale ready flag.
		resetMainState();
	}
}
