package app.ui;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;

import app.layout.WidgetConfig;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.materialswitch.MaterialSwitch;

import databinding.ListWidgetPreviewBinding;

/**
 * Views of the list widget's settings screen (layout list_widget_settings_activity_layout), named
 * after their ids. It has no logic: every field is final and set once, exactly as passed, with no
 * null checks; the arguments come in the fields' order.
 */
public final class ColorPickerSettingsViews {
    public final LinearLayout rootView;
    public final AppCompatSeekBar alphaSeekBar;
    public final TextView alphaValue;
    public final WidgetConfig appbar;
    public final LinearLayout blurContainer;
    public final AppCompatSeekBar blurSeekBar;
    public final TextView blurValue;
    public final LinearLayout bottomContainer;
    public final MaterialButton calendarsToDisplayButton;
    public final MaterialButton customBackgroundImagePickerButton;
    public final ColorPanelView dateColorPanel;
    public final AppCompatSeekBar dateSizeSeekBar;
    public final TextView dateSizeValue;
    public final ColorPanelView dayOfWeekColorPanel;
    public final AppCompatSpinner eventColorHighlightSpinner;
    public final ColorPanelView eventLocationColorPanel;
    public final ColorPanelView eventTimeColorPanel;
    public final ColorPanelView eventTitleColorPanel;
    public final ColorPanelView headerColorPanel;
    public final LinearLayout headerColorPanelGroup;
    public final AppCompatSpinner headerSpinner;
    public final LinearLayout headerSpinnerGroup;
    public final LinearLayout leftRightPaddingContainer;
    public final AppCompatSeekBar leftRightPaddingSeekBar;
    public final TextView leftRightPaddingValue;
    public final AppCompatSeekBar locationSizeSeekBar;
    public final TextView locationSizeValue;
    public final ListWidgetPreviewBinding preview;
    public final MaterialSwitch showEmptyDaysCheckbox;
    public final AppCompatSpinner themeSpinner;
    public final AppCompatSeekBar timeSizeSeekBar;
    public final TextView timeSizeValue;
    public final AppCompatSeekBar titleSizeSeekBar;
    public final TextView titleSizeValue;
    public final AppCompatSeekBar todayDateSeekBar;
    public final TextView todayDateSizeValue;
    public final AppCompatSeekBar todayDayOfWeekSeekBar;
    public final TextView todayDayOfWeekSizeValue;
    public final LinearLayout topBottomPaddingContainer;
    public final AppCompatSeekBar topBottomPaddingSeekBar;
    public final TextView topBottomPaddingValue;
    public final AppCompatSpinner typeSpinner;
    public final AppCompatButton upgrade;
    public final MaterialDivider upgradeButtonDivider;
    public final MaterialSwitch useCustomBackgroundCheckbox;
    public final LinearLayout useCustomBackgroundContainer;
    public final MaterialSwitch useNewDesignCheckbox;

    public ColorPickerSettingsViews(
            LinearLayout rootView,
            AppCompatSeekBar alphaSeekBar,
            TextView alphaValue,
            WidgetConfig appbar,
            LinearLayout blurContainer,
            AppCompatSeekBar blurSeekBar,
            TextView blurValue,
            LinearLayout bottomContainer,
            MaterialButton calendarsToDisplayButton,
            MaterialButton customBackgroundImagePickerButton,
            ColorPanelView dateColorPanel,
            AppCompatSeekBar dateSizeSeekBar,
            TextView dateSizeValue,
            ColorPanelView dayOfWeekColorPanel,
            AppCompatSpinner eventColorHighlightSpinner,
            ColorPanelView eventLocationColorPanel,
            ColorPanelView eventTimeColorPanel,
            ColorPanelView eventTitleColorPanel,
            ColorPanelView headerColorPanel,
            LinearLayout headerColorPanelGroup,
            AppCompatSpinner headerSpinner,
            LinearLayout headerSpinnerGroup,
            LinearLayout leftRightPaddingContainer,
            AppCompatSeekBar leftRightPaddingSeekBar,
            TextView leftRightPaddingValue,
            AppCompatSeekBar locationSizeSeekBar,
            TextView locationSizeValue,
            ListWidgetPreviewBinding preview,
            MaterialSwitch showEmptyDaysCheckbox,
            AppCompatSpinner themeSpinner,
            AppCompatSeekBar timeSizeSeekBar,
            TextView timeSizeValue,
            AppCompatSeekBar titleSizeSeekBar,
            TextView titleSizeValue,
            AppCompatSeekBar todayDateSeekBar,
            TextView todayDateSizeValue,
            AppCompatSeekBar todayDayOfWeekSeekBar,
            TextView todayDayOfWeekSizeValue,
            LinearLayout topBottomPaddingContainer,
            AppCompatSeekBar topBottomPaddingSeekBar,
            TextView topBottomPaddingValue,
            AppCompatSpinner typeSpinner,
            AppCompatButton upgrade,
            MaterialDivider upgradeButtonDivider,
            MaterialSwitch useCustomBackgroundCheckbox,
            LinearLayout useCustomBackgroundContainer,
            MaterialSwitch useNewDesignCheckbox) {
        this.rootView = rootView;
        this.alphaSeekBar = alphaSeekBar;
        this.alphaValue = alphaValue;
        this.appbar = appbar;
        this.blurContainer = blurContainer;
        this.blurSeekBar = blurSeekBar;
        this.blurValue = blurValue;
        this.bottomContainer = bottomContainer;
        this.calendarsToDisplayButton = calendarsToDisplayButton;
        this.customBackgroundImagePickerButton = customBackgroundImagePickerButton;
        this.dateColorPanel = dateColorPanel;
        this.dateSizeSeekBar = dateSizeSeekBar;
        this.dateSizeValue = dateSizeValue;
        this.dayOfWeekColorPanel = dayOfWeekColorPanel;
        this.eventColorHighlightSpinner = eventColorHighlightSpinner;
        this.eventLocationColorPanel = eventLocationColorPanel;
        this.eventTimeColorPanel = eventTimeColorPanel;
        this.eventTitleColorPanel = eventTitleColorPanel;
        this.headerColorPanel = headerColorPanel;
        this.headerColorPanelGroup = headerColorPanelGroup;
        this.headerSpinner = headerSpinner;
        this.headerSpinnerGroup = headerSpinnerGroup;
        this.leftRightPaddingContainer = leftRightPaddingContainer;
        this.leftRightPaddingSeekBar = leftRightPaddingSeekBar;
        this.leftRightPaddingValue = leftRightPaddingValue;
        this.locationSizeSeekBar = locationSizeSeekBar;
        this.locationSizeValue = locationSizeValue;
        this.preview = preview;
        this.showEmptyDaysCheckbox = showEmptyDaysCheckbox;
        this.themeSpinner = themeSpinner;
        this.timeSizeSeekBar = timeSizeSeekBar;
        this.timeSizeValue = timeSizeValue;
        this.titleSizeSeekBar = titleSizeSeekBar;
        this.titleSizeValue = titleSizeValue;
        this.todayDateSeekBar = todayDateSeekBar;
        this.todayDateSizeValue = todayDateSizeValue;
        this.todayDayOfWeekSeekBar = todayDayOfWeekSeekBar;
        this.todayDayOfWeekSizeValue = todayDayOfWeekSizeValue;
        this.topBottomPaddingContainer = topBottomPaddingContainer;
        this.topBottomPaddingSeekBar = topBottomPaddingSeekBar;
        this.topBottomPaddingValue = topBottomPaddingValue;
        this.typeSpinner = typeSpinner;
        this.upgrade = upgrade;
        this.upgradeButtonDivider = upgradeButtonDivider;
        this.useCustomBackgroundCheckbox = useCustomBackgroundCheckbox;
        this.useCustomBackgroundContainer = useCustomBackgroundContainer;
        this.useNewDesignCheckbox = useNewDesignCheckbox;
    }
}
