/*
 * Lets the user pick an air conditioner brand and model number. loadBrands reads the
 * ac_generic.json asset into a sorted brand list and a map from each brand to its expanded list of
 * model numbers. The two lists appear in two IR_AC_Adapter views, and the current choice is
 * mirrored in two text views. The text views also carry the starting choice: setupButtons writes
 * the static defaults into them, and refreshSelection reads them back to find and highlight the
 * matching entries. onCreateDialog must inflate and bind the view before loadBrands and build the
 * adapters before setupButtons. OK sends the text views' contents to the target fragment, which
 * must implement OnAcConfirmedListener.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.IR;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;

public class IR_AC_Config extends BaseDialogFragment implements IR_AC_Adapter.OnItemSelectedListener {
    @BindView(R.id.ok_btn)
    ImageButton okBtn;

    @BindView(R.id.cancel_btn)
    ImageButton cancelBtn;

    @BindView(R.id.ac_brand_name)
    TextView ac_brand_name;

    @BindView(R.id.ac_model_name)
    TextView ac_model_name;

    @BindView(R.id.brand_view)
    RecyclerView brand_view;

    @BindView(R.id.model_view)
    RecyclerView model_view;


    /**
     * Private and never reassigned in this class, so they stay "N/A" and refreshSelection takes
     * its first-entry branch.
     */
    private static String defaultBrand = "N/A", defaultModel = "N/A";   // no saved choice: the first brand and model

    private List<String> brands, models;
    /**
     * Cleared and refilled by readBrandsFromAssets. A duplicate brand key keeps the last value
     * read.
     */
    private HashMap<String, List<String>> modelsByBrand = new HashMap<>();
    private Vibrator vibrator;
    private View dialogView;
    private IR_AC_Adapter brandAdapter, modelAdapter;
    private AudioManager audioManager;
    /**
     * updateNameViews copies these into the text views, and onOkClicked reads the text views, not
     * these fields.
     */
    private String selectedBrand, selectedModel;

    public interface OnAcConfirmedListener {
        void onConfirm(String brandName, String modelName);
    }


    /**
     * brands must be sorted before getModelsForBrand(0), so that models belongs to the
     * alphabetically first brand. With no brands, models is an empty list.
     */
    private void loadBrands() {
        brands = new ArrayList<>();
        readBrandsFromAssets();
        Collections.sort(brands);
        models = getModelsForBrand(0);
    }

    @SuppressLint("InflateParams")
    private void initDialogView() {
        MainActivity.logMemory();
        dialogView = requireActivity().getLayoutInflater().inflate(R.layout.ac_config, null);
        dialogView.setMinimumHeight(MainActivity.screenHeight);
        Vibrator vib = (Vibrator)requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator = vib;
        AudioManager am = (AudioManager)requireActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager = am;
        MainActivity.logMemory();
    }

    private void onOkClicked(View v) {
        if (getTargetFragment() != null) {
            OnAcConfirmedListener li = (OnAcConfirmedListener)getTargetFragment();
            li.onConfirm(ac_brand_name.getText().toString(), ac_model_name.getText().toString());
        }
        dismiss();
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void readBrandsFromAssets() {
        String json = null;
        try {
            // available() is taken as the whole asset size, and the asset is read in a single read
            // call.
            InputStream is = requireContext().getAssets().open("ac_generic.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        modelsByBrand.clear();
        try {
            JSONArray jsonArr = new JSONArray(json);
            for (int i=0; i<jsonArr.length(); i++) {
                // Each array element is an object whose first key is the brand and whose string
                // value is the model range text. Any other keys are ignored. A duplicate brand is
                // added to brands twice.
                JSONObject obj = jsonArr.getJSONObject(i);
                String brand = obj.keys().next();
                String value = obj.getString(brand);
                brands.add(brand);
                modelsByBrand.put(brand, parseModelRanges(value));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Entries are separated by "@", and each is a single number or an inclusive "start-end" pair.
     * For example, "1-3@7" gives 1, 2, 3, 7. The list is sorted as text, so "8-11" gives 10, 11,
     * 8, 9. A pair with start greater than end adds nothing. A part that is not a number throws
     * NumberFormatException, which is not caught here.
     */
    private List<String> parseModelRanges(String ranges) {
        String[] multi = ranges.split("@");
        List<String> items = new ArrayList<>();
        for (String s : multi) {
            String[] parts = s.split("-");
            if (parts.length == 0) continue;
            int start = Integer.parseInt(parts[0]);
            int end = parts.length==1 ? start : Integer.parseInt(parts[1]);
            for (int i=start; i<=end; i++) {
                String item = String.format("%s", i);
                items.add(item);
            }
        }
        Collections.sort(items);
        return items;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupButtons() {
        okBtn.setOnClickListener(this::onOkClicked);
        cancelBtn.setOnClickListener(this::onCancelClicked);
        // Seeds the text views with the defaults; refreshSelection then reads them back as the
        // starting choice.
        ac_brand_name.setText(defaultBrand);
        ac_model_name.setText(defaultModel);
        refreshSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initDialogView();
        // Must follow initDialogView, because the @BindView fields are looked up in dialogView.
        ButterKnife.bind(this, dialogView);
        dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog);
        dialogBuilder.setView(dialogView);
        setCancelable(false);
        // Must come before the adapters, which are built from the brands and models lists.
        loadBrands();

        brandAdapter = new IR_AC_Adapter(requireContext(), brands, true);
        brand_view.setLayoutManager(new LinearLayoutManager(requireContext()));
        brand_view.setHasFixedSize(true);
        brandAdapter.setHasStableIds(true);
        brand_view.setAdapter(brandAdapter);
        brandAdapter.setOnItemSelectedListener(this);

        modelAdapter = new IR_AC_Adapter(requireContext(), models, false);
        model_view.setLayoutManager(new LinearLayoutManager(requireContext()));
        model_view.setHasFixedSize(true);
        modelAdapter.setHasStableIds(true);
        model_view.setAdapter(modelAdapter);
        modelAdapter.setOnItemSelectedListener(this);

        addHiddenTextView();
        // Last, because refreshSelection uses both adapters, the audio manager and the vibrator.
        setupButtons();
        return super.onCreateDialog(savedInstanceState);
    }

    // Add an invisible TextView to the dialog builder
    private void addHiddenTextView() {
        TextView tv = new TextView(getContext());
        tv.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(tv);
    }

    private void updateNameViews() {
        ac_brand_name.setText(selectedBrand);
        ac_model_name.setText(selectedModel);
        ac_brand_name.setTextColor(0xffffcc33);
        ac_model_name.setTextColor(0xffffe59d);
    }

    private void refreshSelection() {
        // Runs at setup as well, so the click sound and a 10 ms vibration happen when the dialog
        // opens.
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        vibrator.vibrate(10);
        String brandText = ac_brand_name.getText().toString();
        String modelText = ac_model_name.getText().toString();
        // Text starting with "N/A" means there is no starting choice.
        if (!brandText.startsWith("N/A")) {
            selectedBrand = brandText;
            selectedModel = modelText;
            updateNameViews();
            // Indexes stay -1 when there is no match, so the adapters highlight nothing. models
            // changes only if the brand is found.
            int brandIndex = -1, modelIndex = -1;
            for (int i=0; i<brands.size(); i++) {
                if (brands.get(i).equals(brandText)) {
                    brandIndex = i;
                    models = modelsByBrand.get(brandText);
                    break;
                }
            }
            if (models != null) {
                for (int i=0; i<models.size(); i++) {
                    if (models.get(i).equals(modelText)) {
                        modelIndex = i;
                        break;
                    }
                }
            }
            brandAdapter.updateItems(brands, brandIndex);
            modelAdapter.updateItems(models, modelIndex);
            // An index of 0 or -1 does not scroll.
            if (brandIndex > 0) brand_view.smoothScrollToPosition(brandIndex);
            if (modelIndex > 0) model_view.smoothScrollToPosition(modelIndex);
        } else {
            // Needs at least one brand; with an empty list, get(0) throws
            // IndexOutOfBoundsException.
            selectedBrand = brands.get(0);
            selectedModel = models.size() > 0 ? models.get(0) : "N/A";
            updateNameViews();
            brandAdapter.updateItems(brands, 0);
            // This is the same list that models holds after loadBrands, so the first model is
            // highlighted.
            modelAdapter.updateItems(getModelsForBrand(0), 0);
        }
    }

    @Override
    public void onItemSelected(boolean isBrandList, String itemName) {
        RecyclerView.Adapter adapter;
        if (isBrandList) {
            selectedBrand = itemName;
            models = modelsByBrand.get(itemName);
            selectedModel = models!=null && models.size()>0 ? models.get(0) : "N/A";
            modelAdapter.updateItems(models, 0);
            adapter = brandAdapter;
        }
        else {
            selectedModel = itemName;
            adapter = modelAdapter;
        }
        // Redraws the tapped list so the position recorded by the row click shows as highlighted.
        adapter.notifyDataSetChanged();
        updateNameViews();
        Log.d("DDD", selectedBrand+", "+selectedModel);
    }

    /**
     * index must be within brands. Returns the list stored in the map, or a new empty list when
     * there are no brands.
     */
    public List<String> getModelsForBrand(int index) {
        if (brands.size() == 0) return new ArrayList<>();
        String brand = brands.get(index);
        return modelsByBrand.get(brand);
    }


}
