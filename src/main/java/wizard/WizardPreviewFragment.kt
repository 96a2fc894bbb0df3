package wizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.jalvivex.widgets.presentation.R
import viewmodel.WizardViewModel

/**
 * The setup wizard's preview page. A touch on the page is handed to the wizard; its own done
 * button shows only when the "showDoneButton" argument is true (the default) and closes the wizard.
 */
class WizardPreviewFragment : Fragment() {
    private val wizardViewModel: WizardViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.wizard_preview_fragment, container, false)
        view.setOnClickListener { wizardViewModel.onWizardPreviewTouched?.invoke() }
        val done = view.findViewById<View>(R.id.wizard_done_button)
        done.visibility = if (arguments?.getBoolean("showDoneButton", true) != false) View.VISIBLE else View.GONE
        done.setOnClickListener { requireActivity().finish() }
        return view
    }
}
