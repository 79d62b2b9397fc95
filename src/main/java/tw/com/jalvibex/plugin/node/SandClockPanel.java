/*
 * Holds the settings of a sand-clock timer, turns them into command bytes, decodes replies back
 * into the same fields, and mirrors the fields onto views once bindViews has supplied them. The
 * settings pack the delay in the high nibble of the first byte, the colour choice and two 3-bit
 * slider steps in the second, and a unit flag plus a 3-bit level for each of two timers in the
 * third. Commands 0x0D and 0x0E carry one of four 4-byte payloads chosen by mode instead, and
 * replies to them fill the on-screen hex fields. reset clears the settings and drops the view
 * references, after which replies update only the fields.
 */
package tw.com.jalvibex.plugin.node;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.slider.RangeSlider;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.plugin.ModenControl.Adapter.MyHistoryAdapter;
import tw.com.jalvibex.plugin.codec.HexCodec;

public class SandClockPanel {
    /**
     * Each payload holds four byte values 0..0xFF, kept in range by its setter.
     */
    private int[] payloadA = {0x00, 0x00, 0x00, 0x00};
    private int[] payloadB = {0x00, 0x00, 0x00, 0x00};
    private int[] defaultPayload = {0x00, 0x00, 0x79, 0xFC};
    private int[] payloadC = {0x00, 0x00, 0x00, 0x00};
    private int sliderX;
    private int sliderY;
    private int secondLevel;
    private int minuteLevel;
    private boolean secondUnit;
    private boolean minuteUnit;
    private int delayLevel;
    private int colorIndex;
    private RangeSlider valueSlider;
    private RangeSlider delaySlider;
    private RadioButton secondRadio;
    private RadioButton firstRadio;
    private RangeSlider secondLevelSlider;
    private RangeSlider minuteLevelSlider;
    private TextView secondText;
    private TextView minuteText;
    private String secondLabel;
    private String minuteLabel;
    private ImageView secondIcon;
    private ImageView minuteIcon;
    /**
     * White marks a true unit and amber a false one, matching the text colours set in
     * setSecondUnit and setMinuteUnit.
     */
    private ColorStateList onTint = ColorStateList.valueOf(0xFFFFFFFF);
    private ColorStateList offTint = ColorStateList.valueOf(0xFFFFCC33);
    private EditText[] secondFields;
    private EditText[] minuteFields;
    private NodeWrapper nodeWrapper;
    private MyHistoryAdapter historyAdapter;
    /**
     * Only modes 2 and 0 select a payload; with any other mode, building uses payload A and
     * payload replies are ignored.
     */
    private int mode;

    public SandClockPanel() {
        reset();
    }

    @SuppressLint("DefaultLocale")
    public byte[] buildCommandBytes(int firstByte) {
        String hex;
        if (firstByte == 0x01 || firstByte == 0x02) {
            // With the defaults colourIndex 1 and both steps 5, this is 0x80|0x28|0x05 = 0xAD.
            int value = (colorIndex << 7) | (sliderX << 3) | sliderY;
            // The command code shares the first byte with the delay nibble; for example,
            // delayLevel 0x20 with code 1 gives 0x21.
            int delay = delayLevel | (firstByte == 0x01 ? 0x01 : 0x02);
            int seconds = ((secondUnit ? 1 : 0) << 7) | (secondLevel << 4);
            // The defaults give 0x80|0x10|0x08|0x03 = 0x9B, so code 1 with default settings builds
            // 01 AD 9B 02 03.
            int thirds = seconds | ((minuteUnit ? 1 : 0) << 3) | minuteLevel;
            if (firstByte == 0x01) {
                hex = String.format("%02X%02X%02X0203", delay, value, thirds);
            } else {
                // Code 2 sends the single byte 0x02 and ignores the settings.
                hex = "02";
            }
        } else if (firstByte == 0x0D && mode == 2) {
            hex = String.format("%02X%02X%02X%02X%02X", firstByte, payloadA[0], payloadA[1], payloadA[2], payloadA[3]);
        } else if (firstByte == 0x0D && mode == 0) {
            hex = String.format("%02X%02X%02X%02X%02X", firstByte, defaultPayload[0], defaultPayload[1], defaultPayload[2], defaultPayload[3]);
        } else if (firstByte == 0x0E && mode == 2) {
            hex = String.format("%02X%02X%02X%02X%02X", firstByte, payloadB[0], payloadB[1], payloadB[2], payloadB[3]);
        } else if (firstByte == 0x0E && mode == 0) {
            hex = String.format("%02X%02X%02X%02X%02X", firstByte, payloadC[0], payloadC[1], payloadC[2], payloadC[3]);
        } else {
            hex = String.format("%02X%02X%02X%02X%02X", firstByte, payloadA[0], payloadA[1], payloadA[2], payloadA[3]);
        }
        return HexCodec.hexToBytes(hex);
    }

    public int getPayloadAValue() {
        // Packs the four bytes big-endian; a first byte of 0x80 or more gives a negative int.
        return (payloadA[0] << 24) | (payloadA[1] << 16) | (payloadA[2] << 8) | payloadA[3];
    }

    public int getPayloadBValue() {
        return (payloadB[0] << 24) | (payloadB[1] << 16) | (payloadB[2] << 8) | payloadB[3];
    }

    public int getDefaultPayloadValue() {
        // With the starting default bytes this is 0x000079FC.
        return (defaultPayload[0] << 24) | (defaultPayload[1] << 16) | (defaultPayload[2] << 8) | defaultPayload[3];
    }

    public boolean isNodeSelected(NodeDisplayState node) {
        if (nodeWrapper == null) return false;
        NodeDisplayState targetNode = nodeWrapper.getNode();
        return node == targetNode;
    }

    public boolean isSecondUnit() {
        return secondUnit;
    }

    public boolean isMinuteUnit() {
        return minuteUnit;
    }

    public void applyReceivedData(NodeDisplayState nodeDisplayState, int[] data) {
        // Replies must have exactly six values: data[1] holds either a payload code or the delay
        // byte, and data[2..5] hold the rest.
        if (data.length != 6) return;
        // A wrapper must already be set; replies for any other node are dropped.
        if (nodeDisplayState != nodeWrapper.getNode()) return;

        if (data[1] == 0x0D || data[1] == 0x0E) {
            if (mode == 2) {
                for (int i = 0; i < secondFields.length; i++) {
                    // The fields take data[2..5], so at most four fields fit.
                    secondFields[i].setText(String.format("%02X", data[i + 2] & 0xFF));
                }
                // The history entry is built from the stored payload A and B values, not directly
                // from the reply bytes.
                AddressPair item = new AddressPair(getPayloadAValue(), getPayloadBValue());
                historyAdapter.addItem(item);
            } else if (mode == 0) {
                for (int i = 0; i < minuteFields.length; i++) {
                    minuteFields[i].setText(String.format("%02X", data[i + 2] & 0xFF));
                }
            }
            return;
        }

        // Reverses the packing in buildCommandBytes: bit 7 is the colour, and bits 3-5 and 0-2 are
        // the slider steps. For example, 0xAD gives colour 1 with steps 5 and 5.
        colorIndex = (data[2] & 0x80) != 0 ? 1 : 0;
        sliderX = (data[2] >> 3) & 0x07;
        sliderY = data[2] & 0x07;
        // Keeps only the high nibble, dropping the command code bits.
        delayLevel = data[1] & 0xF0;
        secondUnit = (data[3] & 0x80) != 0;
        secondLevel = (data[3] & 0x70) >> 4;
        minuteUnit = (data[3] & 0x08) != 0;
        minuteLevel = data[3] & 0x07;

        // Views are not bound yet.
        if (secondText == null) {
            return;
        }

        // A delay nibble of 0x20 maps back to slider value 7, and steps 5 and 5 map to slider
        // values 75 and 115.
        delaySlider.setValues((float) (5 + (delayLevel >> 4)));
        valueSlider.setValues(50 + sliderX * 5f, 90 + sliderY * 5f);
        if (colorIndex == 1) {
            firstRadio.setChecked(false);
            secondRadio.setChecked(true);
        } else {
            secondRadio.setChecked(false);
            firstRadio.setChecked(true);
        }

        secondLevelSlider.setValues((float) secondLevel);
        minuteLevelSlider.setValues((float) minuteLevel);
        // Re-applying the units recolours the labels and refreshes the level sliders.
        setSecondUnit(secondUnit);
        setMinuteUnit(minuteUnit);
    }

    public void reset() {
        sliderX = (75 - 50) / 5;   // the slider positions 75 and 115 as the 3-bit steps the command carries
        sliderY = (115 - 90) / 5;
        secondLevel = 1;
        minuteLevel = 3;
        secondUnit = true;
        minuteUnit = true;
        delayLevel = 0;
        colorIndex = 1;
        valueSlider = null;
        delaySlider = null;
        secondLevelSlider = null;
        minuteLevelSlider = null;
        firstRadio = null;
        secondRadio = null;
        secondText = null;
        minuteText = null;
        // Only payloads A and B are zeroed; the default payload, payload C, mode, field arrays and
        // history adapter keep their values.
        for (int i = 0; i < payloadA.length; i++) {
            payloadA[i] = 0;
            payloadB[i] = 0;
        }
        nodeWrapper = null;
    }

    public void setPayloadA(int index, int value) {
        // Out-of-range input becomes 0 rather than being clamped, so 0x100 or -1 stores 0; the
        // index must be 0..3.
        if (value < 0 || value > 0xFF) value = 0;
        payloadA[index] = value;
    }

    public void setColorIndex(int index) {
        colorIndex = index;
    }

    public void setPayloadB(int index, int value) {
        if (value < 0 || value > 0xFF) value = 0;
        payloadB[index] = value;
    }

    public void setNodeWrapper(NodeWrapper nodeWrapper) {
        this.nodeWrapper = nodeWrapper;
    }

    public void setHistoryAdapter(MyHistoryAdapter adapter) {
        this.historyAdapter = adapter;
    }

    public void setMode(int i) {
        this.mode = i;
    }

    public void setDefaultPayload(int index, int value) {
        if (value < 0 || value > 0xFF) value = 0;
        defaultPayload[index] = value;
    }

    public void setPayloadC(int index, int value) {
        if (value < 0 || value > 0xFF) value = 0;
        payloadC[index] = value;
    }

    public void setMinuteFields(EditText[] minuteFields) {
        this.minuteFields = minuteFields;
    }

    public void setSliderValues(int xValue, int yValue) {
        // Reverses the slider mapping: 75 gives step 5 and 50 gives 0, and integer division drops
        // values that fall between the 5-unit steps.
        sliderX = (xValue - 50) / 5;
        sliderY = (yValue - 90) / 5;
    }

    @SuppressLint("DefaultLocale")
    public void setSecondUnit(boolean isSecond) {
        // The flag is stored even before views are bound, so a later command still carries it.
        secondUnit = isSecond;
        if (secondText == null) return;
        secondText.setTextColor(isSecond ? 0xFFFFFFFF : 0xFFFFCC33);
        int oldLevel = secondLevel;
        // Moves the slider to another value and back so that it registers a change even when the
        // level is the same; the float % wraps level 7 to 0.
        secondLevelSlider.setValues((float) (secondLevel + 1) % 8);
        secondLevelSlider.setValues((float) oldLevel);
    }

    @SuppressLint("DefaultLocale")
    public void setMinuteUnit(boolean isMinute) {
        minuteUnit = isMinute;
        if (minuteText == null) return;
        minuteText.setTextColor(isMinute ? 0xFFFFFFFF : 0xFFFFCC33);
        int oldLevel = minuteLevel;
        minuteLevelSlider.setValues((float) (minuteLevel + 1) % 8);
        minuteLevelSlider.setValues((float) oldLevel);
    }

    @SuppressLint("DefaultLocale")
    public void updateSecondLevel(int i) {
        // Needs bound views. A true unit shows (i+1)*10, so level 2 shows "030"; a false unit
        // shows 2^(i+1), so level 2 shows "008". The icon turns 45 degrees per level.
        secondLevel = i;
        int seconds;
        if (secondUnit) {
            seconds = (i + 1) * 10;
            secondLevelSlider.setThumbTintList(onTint);
            secondText.setText(String.format("%03d\n%s", seconds, secondLabel));
            secondIcon.setImageResource(R.drawable.ic_sand_clock_off);
        } else {
            seconds = (int) Math.pow(2, i + 1);
            secondLevelSlider.setThumbTintList(offTint);
            secondText.setText(String.format("%03d\n%s", seconds, minuteLabel));
            secondIcon.setImageResource(R.drawable.ic_sand_clock_on);
        }
        secondIcon.setRotation(secondLevel * 45f);
    }

    @SuppressLint("DefaultLocale")
    public void updateMinuteLevel(int i) {
        // Applies the same display rule as updateSecondLevel to the minute timer's slider, text
        // and icon.
        minuteLevel = i;
        int minutes;
        if (minuteUnit) {
            minutes = (i + 1) * 10;
            minuteLevelSlider.setThumbTintList(onTint);
            minuteText.setText(String.format("%03d\n%s", minutes, secondLabel));
            minuteIcon.setImageResource(R.drawable.ic_sand_clock_off);
        } else {
            minutes = (int) Math.pow(2, i + 1);
            minuteLevelSlider.setThumbTintList(offTint);
            minuteText.setText(String.format("%03d\n%s", minutes, minuteLabel));
            minuteIcon.setImageResource(R.drawable.ic_sand_clock_on);
        }
        minuteIcon.setRotation(minuteLevel * 45f);
    }

    public void setDelayLevel(int i) {
        // Subtraction binds before the shift, so slider value 7 stores (7-5)<<4 = 0x20 in the high
        // nibble.
        delayLevel = i - 5 << 4;
    }

    public void setSecondFields(EditText[] fields) {
        secondFields = fields;
    }

    public void bindViews(
            RangeSlider valueSlider,
            RangeSlider delaySlider,
            RadioButton firstRadio,
            RadioButton secondRadio,
            RangeSlider secondLevelSlider,
            RangeSlider minuteLevelSlider,
            TextView secondText,
            TextView minuteText,
            ImageButton secondIcon,
            ImageButton minuteIcon
    ) {
        this.valueSlider = valueSlider;
        this.delaySlider = delaySlider;
        this.firstRadio = firstRadio;
        this.secondRadio = secondRadio;
        this.secondLevelSlider = secondLevelSlider;
        this.minuteLevelSlider = minuteLevelSlider;
        this.secondText = secondText;
        this.minuteText = minuteText;
        // Both labels are resolved once here from string resources, and the level update methods
        // reuse them.
        this.secondLabel = secondText.getResources().getString(R.string.second);
        this.minuteLabel = secondText.getResources().getString(R.string.minute);
        this.secondIcon = secondIcon;
        this.minuteIcon = minuteIcon;
    }
}
