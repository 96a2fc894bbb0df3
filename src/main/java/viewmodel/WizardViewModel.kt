package viewmodel

import androidx.lifecycle.ViewModel

/** State the setup wizard shares with its pages: what a touch on the preview page does. */
class WizardViewModel : ViewModel() {
    var onWizardPreviewTouched: (() -> Unit)? = null
}
