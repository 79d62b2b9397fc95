/*
 * Lets the user pick a brand and a model for a TV and for a set-top box, from IR code files under
 * IR/TV and IR/STB in the app's external files folder. onCreateDialog scans both folders into
 * brand-to-model maps and fills a brand list and a model list. bindListeners then seeds the four
 * name views from the static initial values and calls switchDevice. The TV and STB buttons also
 * call switchDevice, which points the lists at that device's data and restores its shown choice,
 * while list clicks come back through onItemSelected. The four name views hold the choice for both
 * devices, and OK hands their texts to the target fragment.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.IR;

import android.annotation.SuppressLint;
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;

/**
 * Receives clicks from both adapters; the isBrand flag tells them apart.
 */
public class TV_STB_Config extends BaseDialogFragment implements TV_STB_Adapter.OnItemSelectedListener{
    //------------------------------------------------------------
    private static boolean isStbSelected;
    //------------------------------------------------------------
    private static String initialTvBrand;
    /**
     * These and isStbSelected are static, so every instance shares them; bindListeners copies the
     * initial texts into the name views.
     */
    private static String initialTvModel;
    private static String initialStbBrand;
    private static String initialStbModel;
    //------------------------------------------------------------
    @BindView(R.id.ok_btn)
    ImageButton okBtn;
    @BindView(R.id.cancel_btn)
    ImageButton cancelBtn;
    @BindView(R.id.tv_btn)
    ImageButton tv_btn;
    @BindView(R.id.tv_brand_name)
    TextView tv_brand_name;
    @BindView(R.id.tv_model_name)
    TextView tv_model_name;
    //------------------------------------------------------------
    @BindView(R.id.stb_btn)
    ImageButton stb_btn;
    @BindView(R.id.stb_brand_name)
    TextView stb_brand_name;
    @BindView(R.id.stb_model_name)
    TextView stb_model_name;
    //------------------------------------------------------------
    @BindView(R.id.brand_view)
    RecyclerView brand_view;
    @BindView(R.id.model_view)
    RecyclerView model_view;
    //------------------------------------------------------------
    private View dialogView;

    private Vibrator vibrator;

    private AudioManager audioManager;
    //------------------------------------------------------------
    private List<String> tvBrands = new ArrayList<>();
    private List<String> stbBrands = new ArrayList<>();

    /**
     * Maps each brand folder name to its sorted model names; scanBrandFiles fills them.
     */
    private HashMap<String, List<String>> tvModelMap = new HashMap<>();
    private HashMap<String, List<String>> stbModelMap = new HashMap<>();

    /**
     * These point at the TV or STB collections for the device now shown; refreshLists resets them,
     * and switchDevice or a brand click replaces models.
     */
    private HashMap<String, List<String>> modelMap;
    private List<String> brands;
    private List<String> models;

    /**
     * Working choice for the shown device, written into its name views by updateBrandModelViews.
     */
    private String brand;
    private String model;
    //------------------------------------------------------------
    private TV_STB_Adapter brandAdapter;
    private TV_STB_Adapter modelAdapter;
    //------------------------------------------------------------
    private boolean tvPressed = false;
    /**
     * Set while a button is held; each touch handler ignores events while the other button is
     * down, so only one switch can be in progress.
     */
    private boolean stbPressed = false;
    //------------------------------------------------------------
    public interface OnConfirmListener {
        /**
         * The arguments are the TV brand, TV model, STB brand and STB model, in that order.
         */
        void onConfirm(String brand, String model, String stb_brand, String stb_model);
    }
    //------------------------------------------------------------
    private void updateBrandModelViews() {
        // Only the shown device's views get new text; that pair is drawn bright, and the other
        // pair is dimmed but keeps its text.
        if(isStbSelected) {
            stb_brand_name.setText(brand);
            stb_model_name.setText(model);

            stb_brand_name.setTextColor(0xffffcc33);
            stb_model_name.setTextColor(0xffffe59d);

            tv_brand_name.setTextColor(0xffdcd9c7);
            tv_model_name.setTextColor(0xffa1a1a1);
        } else {
            tv_brand_name.setText(brand);
            tv_model_name.setText(model);

            tv_brand_name.setTextColor(0xffffcc33);
            tv_model_name.setTextColor(0xffffe59d);

            stb_brand_name.setTextColor(0xffdcd9c7);
            stb_model_name.setTextColor(0xffa1a1a1);
        }
    }
    //------------------------------------------------------------
    private void refreshLists() {
        // models starts as the first brand's list; brands are the map's own keys, so the lookup
        // finds a list, and with no brands the result is an empty list.
        modelMap = isStbSelected ? stbModelMap : tvModelMap;
        brands = isStbSelected ? stbBrands : tvBrands;
        models = getModelsForBrand(0);
    }
    //------------------------------------------------------------
    private void switchDevice(boolean isStbSelected) {
        //------------------------------------------------------------
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        // A 10 ms buzz goes with the click sound as touch feedback.
        vibrator.vibrate(10);
        //------------------------------------------------------------
        TV_STB_Config.isStbSelected = isStbSelected;

        // Must run first, because the branches below read brands, models and modelMap of the newly
        // chosen device.
        refreshLists();
        //------------------------------------------------------------
        String txtBrand = isStbSelected ? stb_brand_name.getText().toString() : tv_brand_name.getText().toString();
        String txtModel = isStbSelected ? stb_model_name.getText().toString() : tv_model_name.getText().toString();
        //------------------------------------------------------------
        if(txtBrand.startsWith("N/A")) {
            //------------------------------------------------------
            brand = brands.get(0);
            // A name starting with "N/A" means this device has no choice yet, so the first brand
            // and its first model become the choice and row 0 is highlighted in both lists; a
            // brand with no model files gives "N/A".
            model = models.size() > 0 ? models.get(0) : "N/A";
            //------------------------------------------------------
            updateBrandModelViews();
            //------------------------------------------------------
            brandAdapter.updateData(brands, isStbSelected, 0);
            modelAdapter.updateData(getModelsForBrand(0), isStbSelected, 0);
            //------------------------------------------------------
        } else {
            //------------------------------------------------------
            brand = txtBrand;
            // Otherwise the shown texts become the choice, and they are looked up to find which
            // rows to highlight.
            model = txtModel;
            //------------------------------------------------------
            updateBrandModelViews();
            //------------------------------------------------------
            int selected_brand_index = -1;
            // Matching is by exact text; on a miss the index stays -1 and models keeps the first
            // brand's list from refreshLists. For example, a saved brand at row 4 gives index 4
            // and that brand's models.
            for(int i = 0; i < brands.size(); i++) {
                if(brands.get(i).equals(txtBrand)) {
                    selected_brand_index = i;
                    models = modelMap.get(txtBrand);
                    break;
                }
            }
            //------------------------------------------------------
            int selected_model_index = -1;
            if(models != null) {
                for(int i = 0; i < models.size(); i++) {
                    if(models.get(i).equals(txtModel)) {
                        selected_model_index = i;
                        break;
                    }
                }
            }
            //------------------------------------------------------
            brandAdapter.updateData(brands, isStbSelected, selected_brand_index);
            // An index of -1 leaves that list with nothing highlighted.
            modelAdapter.updateData(models, isStbSelected, selected_model_index);
            //------------------------------------------------------
            if(selected_brand_index > 0) {
                // Only rows past the first are scrolled to, so -1 and 0 cause no scroll.
                brand_view.smoothScrollToPosition(selected_brand_index);
            }
            //------------------------------------------------------
            if(selected_model_index > 0) {
                model_view.smoothScrollToPosition(selected_model_index);
            }
        }
    }
    //------------------------------------------------------------
    private void loadBrandData() {
        loadBrandsFrom("TV", tvModelMap);
        loadBrandsFrom("STB", stbModelMap);
//--------------------------------------------------------------------
    Log.d("DDD", "Brand: = " + tvModelMap.size() + ", " + stbModelMap.size());
//--------------------------------------------------------------------
        tvBrands.addAll(tvModelMap.keySet());
        // The brand lists are the map keys, sorted in String order, which puts upper case before
        // lower case.
        stbBrands.addAll(stbModelMap.keySet());

        Collections.sort(tvBrands);
        Collections.sort(stbBrands);
    }
    //------------------------------------------------------------
    private String lastPathSegment(String fullPath) {
        String[] segments;
        segments = fullPath.split("/");
        // For example, "a/b/c.json" gives "c.json"; a path with no slash comes back whole.
        return segments[segments.length - 1];
    }
    //------------------------------------------------------------
    @SuppressLint("InflateParams")
    private void createDialogView() {
        MainActivity.logMemory();
        // Inflated with no parent; onCreateDialog hands the view to the dialog builder.
        dialogView = requireActivity().getLayoutInflater().inflate(R.layout.tv_stb_config, null);
        dialogView.setMinimumHeight(MainActivity.screenHeight);

        // switchDevice uses both services for click feedback, so this must run before
        // bindListeners.
        vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        MainActivity.logMemory();
    }
    //------------------------------------------------------------
    private void onOkClick(View v) {
        // The target fragment must implement OnConfirmListener or the cast throws; with no target
        // the dialog just closes. The texts come from the views, so a device that was never
        // switched to reports its initial texts.
        OnConfirmListener listener = (OnConfirmListener) getTargetFragment();
        if(listener != null) {
            listener.onConfirm(tv_brand_name.getText().toString(),
                    tv_model_name.getText().toString(),
                    stb_brand_name.getText().toString(),
                    stb_model_name.getText().toString());
        }
        dismiss();
    }
    //------------------------------------------------------------
    private void onCancelClick(View v) {
        dismiss();
    }
    //------------------------------------------------------------
    private boolean onTvTouch(View v, MotionEvent event) {
        // While the STB button is held, TV events are consumed and ignored.
        if(stbPressed) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tvPressed = true;
                // The pressed image differs by whether TV is already the shown device.
                tv_btn.setImageResource(!isStbSelected ? R.drawable.tv_tv_buttonps : R.drawable.tv_tv_buttonp);
                break;

            case MotionEvent.ACTION_UP:
                // Release marks TV as selected and STB as not, then loads the TV data.
                tv_btn.setImageResource(R.drawable.tv_tv_buttons);
                stb_btn.setImageResource(R.drawable.tv_stb_button);
                tvPressed = false;
                switchDevice(false);
                break;

            case MotionEvent.ACTION_CANCEL:   // no release: the selection stays as it was
                tv_btn.setImageResource(isStbSelected ? R.drawable.tv_tv_button : R.drawable.tv_tv_buttons);
                tvPressed = false;
                break;
        }
        return true;
    }
    //------------------------------------------------------------
    private boolean onStbTouch(View v, MotionEvent event) {
        // Mirrors onTvTouch for the STB button, with the TV button acting as the lock.
        if(tvPressed) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stbPressed = true;
                stb_btn.setImageResource(isStbSelected ? R.drawable.tv_stb_buttonps : R.drawable.tv_stb_buttonp);
                break;

            case MotionEvent.ACTION_UP:
                stb_btn.setImageResource(R.drawable.tv_stb_buttons);
                tv_btn.setImageResource(R.drawable.tv_tv_button);
                stbPressed = false;
                switchDevice(true);
                break;

            case MotionEvent.ACTION_CANCEL:   // no release: the selection stays as it was
                stb_btn.setImageResource(isStbSelected ? R.drawable.tv_stb_buttons : R.drawable.tv_stb_button);
                stbPressed = false;
                break;
        }
        return true;
    }
    //------------------------------------------------------------
    private void loadBrandsFrom(String type, HashMap<String, List<String>> map) {
        Context context = requireContext().getApplicationContext();
        // The path is <external files>/IR/<type>; with no such folder the map stays empty.
        String path = context.getExternalFilesDir(null) + File.separator + "IR" + File.separator + type;
        File root = new File(path);
        if(!root.exists()) return;

        // Starting at level 0 makes the type folder level 0 and its direct subfolders level 1, the
        // brands.
        scanBrandFiles(root, map, 0);
    }
    //------------------------------------------------------------
    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        okBtn.setOnClickListener(v -> {
            onOkClick(v);
        });
        cancelBtn.setOnClickListener(v -> {
            onCancelClick(v);
        });
        tv_btn.setOnTouchListener((v, event) -> {
            return onTvTouch(v, event);
        });
        stb_btn.setOnTouchListener((v, event) -> {
            return onStbTouch(v, event);
        });

        //------------------------------------------------
        tv_brand_name.setText(initialTvBrand);
        // The texts must be set before switchDevice, which reads them to choose between the
        // defaults and the saved choice.
        tv_model_name.setText(initialTvModel);
        stb_brand_name.setText(initialStbBrand);
        stb_model_name.setText(initialStbModel);

        // Also plays the click sound and vibrates once as the dialog opens.
        switchDevice(isStbSelected);
        //------------------------------------------------------------
        if(isStbSelected) {
            // Shows the chosen device's button as selected from the start.
            stb_btn.setImageResource(R.drawable.tv_stb_buttons);
        } else {
            tv_btn.setImageResource(R.drawable.tv_tv_buttons);
        }
    }
    //------------------------------------------------------------
    private void addHiddenPlaceholder() {
        // A TextView set to gone, used as the custom title, leaves no visible title area;
        // dialogBuilder must already exist, which onCreateDialog ensures.
        TextView hidden_placeholder = new TextView(getContext());
        hidden_placeholder.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(hidden_placeholder);
    }
    //------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    //------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //------------------------------------------------------------
        createDialogView();

        // Binding must follow inflation and come before any use of the bound views below.
        ButterKnife.bind(this, dialogView);

        dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog);
        dialogBuilder.setView(dialogView);
        // Back and outside taps do not close the dialog; only OK or Cancel do.
        setCancelable(false);
        //--------------------------------------------------------------------------------------------------------
        float widthScale = (float) MainActivity.screenWidth / 720.0f;
        // Button sizes are scaled against a 720 x 1118 reference screen. For example, a
        // 1080-pixel-wide screen gives widthScale 1.5, so a 100-pixel width becomes 150.
        float heightScale = (float) MainActivity.screenHeight / 1118.0f;

        ViewGroup.LayoutParams layoutParams;
        // The same params object is fetched again before each change, so the width and the height
        // both land on it.
        layoutParams = tv_btn.getLayoutParams();
        layoutParams.width = (int) (layoutParams.width * widthScale);

        layoutParams = tv_btn.getLayoutParams();
        layoutParams.height = (int) (layoutParams.height * heightScale);

        layoutParams = stb_btn.getLayoutParams();
        layoutParams.width = (int) (layoutParams.width * widthScale);

        layoutParams = stb_btn.getLayoutParams();
        layoutParams.height = (int) ((float) (layoutParams.height * heightScale));
        //--------------------------------------------------------------------------------------------------------
        //------------------------------------------------
        loadBrandData();

        // Needs the maps just loaded and the current isStbSelected.
        refreshLists();

        // Turning icons on marks this as the brand list: its clicks arrive with isBrand true, and
        // the model adapter's clicks with false.
        brandAdapter = new TV_STB_Adapter(requireContext(), brands, true);
        brand_view.setLayoutManager(new LinearLayoutManager(requireContext()));
        brand_view.setHasFixedSize(true);
        brandAdapter.setHasStableIds(true);
        brand_view.setAdapter(brandAdapter);
        brandAdapter.setListener(this);
        brandAdapter.setStbMode(isStbSelected);

        //------------------------------------------------
        modelAdapter = new TV_STB_Adapter(requireContext(), models, false);
        model_view.setLayoutManager(new LinearLayoutManager(requireContext()));
        model_view.setHasFixedSize(true);
        modelAdapter.setHasStableIds(true);
        model_view.setAdapter(modelAdapter);
        modelAdapter.setListener(this);
        //------------------------------------------------
        addHiddenPlaceholder();
        //------------------------------------------------
        bindListeners();
        // bindListeners ran only after both adapters existed, because its switchDevice call fills
        // them.
        return super.onCreateDialog(savedInstanceState);
    }
    //------------------------------------------------------------
    // Folders at level 1 are brands; the .json files below them are the models
    List<String> scanBrandFiles(File folder, HashMap<String, List<String>> brandModelMap, int level) {
        // Models in folders nested under a brand are merged into that brand through the returned
        // lists; files directly in the type folder are gathered but never stored.
        List<String> modelList = new ArrayList<>();

        File[] files = folder.listFiles();
        // listFiles gives null for a non-folder or an unreadable folder, and an empty list is
        // returned then.
        if(files == null) return modelList;

        for (File file : files) {
            if (file.isDirectory()) {
                modelList.addAll(scanBrandFiles(file, brandModelMap, level + 1));
            } else {
                String filename = lastPathSegment(file.toString());
                if (filename.endsWith(".json")) {
                    // replace drops every ".json" in the name; for example, "X.json" becomes "X".
                    modelList.add(filename.replace(".json", ""));
                }
            }
        }

        if (folder.isDirectory() && level == 1) {
            Collections.sort(modelList);
            // Each brand folder becomes one key, with its sorted models as the value.
            brandModelMap.put(lastPathSegment(folder.toString()), modelList);
        }

        return modelList;
    }
    //------------------------------------------------------------
    public List<String> getModelsForBrand(int index) {
        // Returns an empty list when there are no brands; otherwise index must be in range, and
        // the result is that brand's model list.
        if(brands.size() == 0) {
            return new ArrayList<>();
        }
        String brand = brands.get(index);
        return modelMap.get(brand);
    }
    //------------------------------------------------------------
    @Override
    public void onItemSelected(boolean STB, boolean isBrand, String name) {
        // The STB flag is not used; isBrand is the reporting adapter's showIcons.
        if(isBrand) {
            brand = name;
            models = modelMap.get(name);
            // A new brand picks its first model, or "N/A" when it has none.
            model = models != null && models.size() > 0 ? models.get(0) : "N/A";
            // Highlighting row 0 matches the model chosen above.
            modelAdapter.updateData(models, isStbSelected, 0);
            // The adapter already stored the clicked row but drew nothing, so this repaints the
            // highlight.
            brandAdapter.notifyDataSetChanged();
        } else {
            model = name;
            modelAdapter.notifyDataSetChanged();
        }
        // The name views must be refreshed here, since OK reads its result from them.
        updateBrandModelViews();
        Log.d("DDD", brand + ", " + model);
    }
}
