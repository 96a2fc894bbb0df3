package colors

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import theme.MaterialColorProvider

/** The theme colours a screen stored for its drawings; null until the screen stores them. */
class MaterialColorViewModel : ViewModel() {
    val materialColorState = MutableStateFlow<MaterialColorProvider?>(null)
}
