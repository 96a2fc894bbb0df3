/*
 * Holds sixty-four widget references, mixing switches, color panels, seek bars, spinners, labels
 * and row layouts with a single button and a single scroll view, as one object whose public final
 * fields callers read directly. The constructor copies each argument into the field of the same
 * name, in declaration order, and does nothing else. No view lookup, validation or listener wiring
 * happens here, so whoever builds the object decides which view ends up in which field.
 */
package app.ui;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Final class with only final fields, so an instance is fixed once constructed; only the
 * references are fixed, and the views they point to stay mutable through their own methods.
 */
public final class ColorPickerMainViews {
    /**
     * Fields run in the same order as the constructor parameters and the assignments, which keeps
     * the three lists easy to compare when a view is added or removed; all three must change
     * together.
     */
    public final MaterialSwitch enabledSwitch;
    /**
     * Panels here and below come from the colorpickerview library rather than the platform; this
     * class stores them without touching their color.
     */
    public final ColorPanelView colorPanel;
    public final AppCompatSeekBar hueSeekBar;
    public final TextView hueLabel;
    public final LinearLayout saturationRow;
    public final AppCompatSeekBar saturationSeekBar;
    public final TextView saturationLabel;
    public final AppCompatSpinner modeSpinner;
    public final LinearLayout buttonRow;
    /**
     * The only button in the holder, and of the Material type rather than the AppCompat one.
     */
    public final MaterialButton applyButton;
    public final AppCompatSeekBar valueSeekBar;
    public final TextView valueLabel;
    public final LinearLayout panelRow;
    public final ColorPanelView oldPanel;
    public final ColorPanelView newPanel;
    public final ColorPanelView presetPanel;
    public final LinearLayout presetRow;
    public final ColorPanelView hexPanel;
    public final ColorPanelView rgbPanel;
    public final MaterialSwitch gridSwitch;
    public final MaterialSwitch previewSwitch;
    public final MaterialSwitch lockSwitch;
    public final AppCompatSpinner formatSpinner;
    public final MaterialSwitch hexSwitch;
    public final ColorPanelView accentPanel;
    public final LinearLayout hexRow;
    public final LinearLayout rgbRow;
    public final TextView rgbLabel;
    public final AppCompatSeekBar rgbSeekBar;
    public final AppCompatSpinner rgbSpinner;
    public final LinearLayout hsvRow;
    public final ColorPanelView hsvPanel;
    /**
     * Five switches of the same type in a row: the constructor takes them by position, so swapping
     * two arguments still compiles and silently binds each field to the other view.
     */
    public final MaterialSwitch hsvSwitchOne;
    public final MaterialSwitch hsvSwitchTwo;
    public final MaterialSwitch hsvSwitchThree;
    public final MaterialSwitch hsvSwitchFour;
    public final MaterialSwitch hsvSwitchFive;
    /**
     * Three more panels of one type follow; as with the switches, their position in the call is
     * the only thing tying each to its view.
     */
    public final ColorPanelView hsvPanelTwo;
    public final ColorPanelView hsvPanelThree;
    public final ColorPanelView hsvPanelFour;
    public final LinearLayout footerRow;
    public final ColorPanelView footerPanelOne;
    public final ColorPanelView footerPanelTwo;
    public final LinearLayout footerRowTwo;
    public final ColorPanelView footerPanelThree;
    public final MaterialSwitch footerSwitch;
    public final ColorPanelView footerPanelFour;
    public final AppCompatSpinner footerSpinner;
    /**
     * The only ScrollView, declared among the footer fields; its place in this list says nothing
     * about where it sits in the layout.
     */
    public final ScrollView scrollView;
    public final AppCompatSeekBar footerSeekBar;
    public final TextView footerLabel;
    public final ColorPanelView footerPanelFive;
    public final LinearLayout bottomRow;
    public final AppCompatSpinner bottomSpinner;
    public final MaterialSwitch bottomSwitchOne;
    public final MaterialSwitch bottomSwitchTwo;
    public final LinearLayout bottomRowTwo;
    public final MaterialSwitch bottomSwitchThree;
    public final MaterialSwitch bottomSwitchFour;
    public final LinearLayout bottomRowThree;
    public final ColorPanelView bottomPanelOne;
    public final ColorPanelView bottomPanelTwo;
    public final ColorPanelView bottomPanelThree;
    /**
     * Closes the list; a field added after it must also be appended to the parameters and the
     * assignments at the same position.
     */
    public final AppCompatSpinner bottomSpinnerTwo;

    /**
     * Takes one argument per field, sixty-four in all, each typed to match its field exactly; the
     * long positional list is the only contract, so callers must pass views in this order.
     */
    public ColorPickerMainViews(MaterialSwitch enabledSwitch, ColorPanelView colorPanel, AppCompatSeekBar hueSeekBar,
            TextView hueLabel, LinearLayout saturationRow, AppCompatSeekBar saturationSeekBar, TextView saturationLabel,
            AppCompatSpinner modeSpinner, LinearLayout buttonRow, MaterialButton applyButton,
            AppCompatSeekBar valueSeekBar, TextView valueLabel, LinearLayout panelRow, ColorPanelView oldPanel,
            ColorPanelView newPanel, ColorPanelView presetPanel, LinearLayout presetRow, ColorPanelView hexPanel,
            ColorPanelView rgbPanel, MaterialSwitch gridSwitch, MaterialSwitch previewSwitch, MaterialSwitch lockSwitch,
            AppCompatSpinner formatSpinner, MaterialSwitch hexSwitch, ColorPanelView accentPanel, LinearLayout hexRow,
            LinearLayout rgbRow, TextView rgbLabel, AppCompatSeekBar rgbSeekBar, AppCompatSpinner rgbSpinner,
            LinearLayout hsvRow, ColorPanelView hsvPanel, MaterialSwitch hsvSwitchOne, MaterialSwitch hsvSwitchTwo,
            MaterialSwitch hsvSwitchThree, MaterialSwitch hsvSwitchFour, MaterialSwitch hsvSwitchFive,
            ColorPanelView hsvPanelTwo, ColorPanelView hsvPanelThree, ColorPanelView hsvPanelFour,
            LinearLayout footerRow, ColorPanelView footerPanelOne, ColorPanelView footerPanelTwo,
            LinearLayout footerRowTwo, ColorPanelView footerPanelThree, MaterialSwitch footerSwitch,
            ColorPanelView footerPanelFour, AppCompatSpinner footerSpinner, ScrollView scrollView,
            AppCompatSeekBar footerSeekBar, TextView footerLabel, ColorPanelView footerPanelFive,
            LinearLayout bottomRow, AppCompatSpinner bottomSpinner, MaterialSwitch bottomSwitchOne,
            MaterialSwitch bottomSwitchTwo, LinearLayout bottomRowTwo, MaterialSwitch bottomSwitchThree,
            MaterialSwitch bottomSwitchFour, LinearLayout bottomRowThree, ColorPanelView bottomPanelOne,
            ColorPanelView bottomPanelTwo, ColorPanelView bottomPanelThree, AppCompatSpinner bottomSpinnerTwo) {
        // No argument is checked, so a null passes straight into its field and shows up only when
        // a caller dereferences that field later.
        this.enabledSwitch = enabledSwitch;
        this.colorPanel = colorPanel;
        this.hueSeekBar = hueSeekBar;
        this.hueLabel = hueLabel;
        this.saturationRow = saturationRow;
        this.saturationSeekBar = saturationSeekBar;
        this.saturationLabel = saturationLabel;
        this.modeSpinner = modeSpinner;
        this.buttonRow = buttonRow;
        this.applyButton = applyButton;
        this.valueSeekBar = valueSeekBar;
        this.valueLabel = valueLabel;
        this.panelRow = panelRow;
        this.oldPanel = oldPanel;
        this.newPanel = newPanel;
        this.presetPanel = presetPanel;
        this.presetRow = presetRow;
        this.hexPanel = hexPanel;
        this.rgbPanel = rgbPanel;
        this.gridSwitch = gridSwitch;
        this.previewSwitch = previewSwitch;
        this.lockSwitch = lockSwitch;
        this.formatSpinner = formatSpinner;
        this.hexSwitch = hexSwitch;
        this.accentPanel = accentPanel;
        this.hexRow = hexRow;
        this.rgbRow = rgbRow;
        this.rgbLabel = rgbLabel;
        this.rgbSeekBar = rgbSeekBar;
        this.rgbSpinner = rgbSpinner;
        this.hsvRow = hsvRow;
        this.hsvPanel = hsvPanel;
        this.hsvSwitchOne = hsvSwitchOne;
        this.hsvSwitchTwo = hsvSwitchTwo;
        this.hsvSwitchThree = hsvSwitchThree;
        this.hsvSwitchFour = hsvSwitchFour;
        this.hsvSwitchFive = hsvSwitchFive;
        this.hsvPanelTwo = hsvPanelTwo;
        this.hsvPanelThree = hsvPanelThree;
        this.hsvPanelFour = hsvPanelFour;
        this.footerRow = footerRow;
        this.footerPanelOne = footerPanelOne;
        this.footerPanelTwo = footerPanelTwo;
        this.footerRowTwo = footerRowTwo;
        this.footerPanelThree = footerPanelThree;
        this.footerSwitch = footerSwitch;
        this.footerPanelFour = footerPanelFour;
        this.footerSpinner = footerSpinner;
        this.scrollView = scrollView;
        this.footerSeekBar = footerSeekBar;
        this.footerLabel = footerLabel;
        this.footerPanelFive = footerPanelFive;
        this.bottomRow = bottomRow;
        this.bottomSpinner = bottomSpinner;
        this.bottomSwitchOne = bottomSwitchOne;
        this.bottomSwitchTwo = bottomSwitchTwo;
        this.bottomRowTwo = bottomRowTwo;
        this.bottomSwitchThree = bottomSwitchThree;
        this.bottomSwitchFour = bottomSwitchFour;
        this.bottomRowThree = bottomRowThree;
        this.bottomPanelOne = bottomPanelOne;
        this.bottomPanelTwo = bottomPanelTwo;
        this.bottomPanelThree = bottomPanelThree;
        // After this last assignment every field is set, and since all are final none can be
        // reassigned, so the object stays tied to these views for its lifetime.
        this.bottomSpinnerTwo = bottomSpinnerTwo;
    }
}
