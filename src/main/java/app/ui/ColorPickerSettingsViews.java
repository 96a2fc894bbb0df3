/*
 * Holds forty-seven references, mostly color-picker widgets such as seek bars with their labels,
 * row layouts, spinners, switches, buttons and color panels, plus a DateRange and an IncludedViews
 * object, as one object read through public final fields. Fields are declared roughly by name,
 * while the constructor takes its arguments in a different order and assigns them in that
 * parameter order. Nothing else happens, so the caller alone decides which view lands in which
 * field.
 */
package app.ui;

import app.data.DateRange;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Final, with every field final, so an instance cannot be rebound to other views after
 * construction.
 */
public final class ColorPickerSettingsViews {
    public final LinearLayout advancedRow;
    public final TextView alphaLabel;
    /**
     * Typed as DateRange rather than a widget; this class only stores it and never reads it.
     */
    public final DateRange alphaPicker;
    public final LinearLayout alphaRow;
    public final AppCompatSeekBar alphaSeekBar;
    public final MaterialSwitch autoSwitch;
    public final LinearLayout blueRow;
    public final TextView brightnessLabel;
    public final AppCompatSeekBar brightnessSeekBar;
    public final TextView contrastLabel;
    public final AppCompatSeekBar contrastSeekBar;
    public final MaterialSwitch debugSwitch;
    public final MaterialDivider divider;
    public final MaterialSwitch enableSwitch;
    public final LinearLayout footerRow;
    public final TextView greenLabel;
    public final LinearLayout greenRow;
    public final AppCompatSeekBar greenSeekBar;
    public final LinearLayout hexRow;
    public final TextView hueLabel;
    public final LinearLayout hueRow;
    public final AppCompatSeekBar hueSeekBar;
    public final AppCompatSpinner modeSpinner;
    /**
     * The positive and negative buttons are Material buttons, while resetButton is declared with
     * the AppCompat button type instead.
     */
    public final MaterialButton negativeButton;
    public final ColorPanelView newColorPanel;
    public final ColorPanelView oldColorPanel;
    public final TextView opacityLabel;
    public final AppCompatSeekBar opacitySeekBar;
    public final MaterialButton positiveButton;
    public final AppCompatSpinner presetSpinner;
    public final TextView redLabel;
    public final LinearLayout redRow;
    public final AppCompatSeekBar redSeekBar;
    public final AppCompatButton resetButton;
    public final AppCompatSeekBar saturationSeekBar;
    /**
     * Declared after saturationSeekBar, the one pair that breaks the name order of the surrounding
     * fields.
     */
    public final TextView saturationLabel;
    /**
     * Swatches are listed as Four, One, Three, Two by name, while the constructor takes them One
     * to Four; match them by name, not by position.
     */
    public final ColorPanelView swatchFour;
    public final ColorPanelView swatchOne;
    public final ColorPanelView swatchThree;
    public final ColorPanelView swatchTwo;
    public final AppCompatSpinner themeSpinner;
    public final TextView transparencyLabel;
    public final AppCompatSeekBar transparencySeekBar;
    public final AppCompatSpinner typeSpinner;
    /**
     * Holds an IncludedViews object rather than a single view, passed in whole and stored without
     * being unpacked.
     */
    public final IncludedViews updateTask;
    public final TextView valueLabel;
    public final AppCompatSeekBar valueSeekBar;

    /**
     * Argument order differs from field order, and several neighbours share a type, such as the
     * runs of seek bars and labels or the four swatch panels, so a call with two same-typed
     * arguments swapped still compiles and binds the wrong views.
     */
    public ColorPickerSettingsViews(
            LinearLayout alphaRow,
            AppCompatSeekBar alphaSeekBar,
            TextView alphaLabel,
            DateRange alphaPicker,
            LinearLayout redRow,
            AppCompatSeekBar redSeekBar,
            TextView redLabel,
            LinearLayout greenRow,
            MaterialButton positiveButton,
            MaterialButton negativeButton,
            ColorPanelView oldColorPanel,
            AppCompatSeekBar greenSeekBar,
            TextView greenLabel,
            ColorPanelView newColorPanel,
            AppCompatSpinner modeSpinner,
            ColorPanelView swatchOne,
            ColorPanelView swatchTwo,
            ColorPanelView swatchThree,
            ColorPanelView swatchFour,
            LinearLayout blueRow,
            AppCompatSpinner presetSpinner,
            LinearLayout hexRow,
            LinearLayout hueRow,
            AppCompatSeekBar hueSeekBar,
            TextView hueLabel,
            AppCompatSeekBar saturationSeekBar,
            TextView saturationLabel,
            IncludedViews updateTask,
            MaterialSwitch enableSwitch,
            AppCompatSpinner typeSpinner,
            AppCompatSeekBar valueSeekBar,
            TextView valueLabel,
            AppCompatSeekBar brightnessSeekBar,
            TextView brightnessLabel,
            AppCompatSeekBar transparencySeekBar,
            TextView transparencyLabel,
            AppCompatSeekBar contrastSeekBar,
            TextView contrastLabel,
            LinearLayout advancedRow,
            AppCompatSeekBar opacitySeekBar,
            TextView opacityLabel,
            AppCompatSpinner themeSpinner,
            AppCompatButton resetButton,
            MaterialDivider divider,
            MaterialSwitch autoSwitch,
            LinearLayout footerRow,
            MaterialSwitch debugSwitch) {
        // Assignments follow the parameter order, not the field order; nothing is checked, so a
        // null argument is stored as is and fails only when that field is used.
        this.alphaRow = alphaRow;
        this.alphaSeekBar = alphaSeekBar;
        this.alphaLabel = alphaLabel;
        this.alphaPicker = alphaPicker;
        this.redRow = redRow;
        this.redSeekBar = redSeekBar;
        this.redLabel = redLabel;
        this.greenRow = greenRow;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.oldColorPanel = oldColorPanel;
        this.greenSeekBar = greenSeekBar;
        this.greenLabel = greenLabel;
        this.newColorPanel = newColorPanel;
        this.modeSpinner = modeSpinner;
        this.swatchOne = swatchOne;
        this.swatchTwo = swatchTwo;
        this.swatchThree = swatchThree;
        this.swatchFour = swatchFour;
        this.blueRow = blueRow;
        this.presetSpinner = presetSpinner;
        this.hexRow = hexRow;
        this.hueRow = hueRow;
        this.hueSeekBar = hueSeekBar;
        this.hueLabel = hueLabel;
        this.saturationSeekBar = saturationSeekBar;
        this.saturationLabel = saturationLabel;
        this.updateTask = updateTask;
        this.enableSwitch = enableSwitch;
        this.typeSpinner = typeSpinner;
        this.valueSeekBar = valueSeekBar;
        this.valueLabel = valueLabel;
        this.brightnessSeekBar = brightnessSeekBar;
        this.brightnessLabel = brightnessLabel;
        this.transparencySeekBar = transparencySeekBar;
        this.transparencyLabel = transparencyLabel;
        this.contrastSeekBar = contrastSeekBar;
        this.contrastLabel = contrastLabel;
        this.advancedRow = advancedRow;
        this.opacitySeekBar = opacitySeekBar;
        this.opacityLabel = opacityLabel;
        this.themeSpinner = themeSpinner;
        this.resetButton = resetButton;
        this.divider = divider;
        this.autoSwitch = autoSwitch;
        this.footerRow = footerRow;
        // Last of forty-seven assignments; a field added to the class needs a parameter and an
        // assignment here too, or the compiler rejects the unassigned final field.
        this.debugSwitch = debugSwitch;
    }
}
