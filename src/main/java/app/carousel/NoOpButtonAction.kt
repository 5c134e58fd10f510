package app.carousel

import com.google.android.material.button.MaterialButton

// Default extra binding for a custom button: leaves the button as it is.
internal object NoOpButtonAction : (MaterialButton) -> Unit {
   /**
    * Does nothing. This single shared instance serves every call that omits additionalBinds.
    */
   override fun invoke(button: MaterialButton) {
   }
}
