/*
 * Lets the user name a new field for one entity type and pick its data type, then hands the result
 * back and closes. The name input and the type spinner write into two state flows, and the save
 * button reads both when clicked. An empty name shows an error on the input. Otherwise a Property
 * is posted through UserSelectionRequest and the screen pops itself off the router. The entity
 * type travels in the screen's bundle, so the screen can be rebuilt from it.
 */
package app.fields.editing

import android.content.Context
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import app.R
import app.filter2.ArrayTextAdapter
import app.inputfield.bindText
import app.navigation.NavScreen
import app.ui.binding.throttledClick
import co.quateto.core.ui.view.input.InputFieldView
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import app.selection.UserSelectionRequest
import kotlinx.coroutines.flow.MutableStateFlow

class CreateFieldScreen(
    private val entityType: EntityType
) : NavScreen(
    bundleOf("entity" to entityType)
) {

    /**
     * Offers six data types in a fixed order. Position 0 is STRING, which matches the initial
     * value of typeFlow, so saving without touching the spinner gives a STRING field.
     */
    private class DataTypeAdapter : ArrayTextAdapter<DataType>(
        arrayOf(
            DataType.STRING, DataType.NUMBER, DataType.DATE, DataType.ATTACHMENT, DataType.LINK,
            DataType.MULTI_SELECT
        )
    ) {

        /**
         * Shows the same localized title in the closed spinner and in its drop-down, since
         * dropDown is ignored.
         */
        override fun formatItem(item: DataType, context: Context, dropDown: Boolean): String {
            return context.getString(item.titleRes)
        }

    }

    /**
     * Rebuilds the screen from its saved bundle. A missing value, or one that is not an
     * EntityType, falls back to EntityType.UNKNOWN instead of throwing.
     */
    constructor(bundle: Bundle): this(
        bundle.getSerializable("entity") as? EntityType ?: EntityType.UNKNOWN
    )

    /**
     * Holds the current text of the name input; it is read only when save is clicked.
     */
    private val nameFlow: MutableStateFlow<String> = MutableStateFlow("")
    private val typeFlow: MutableStateFlow<DataType> = MutableStateFlow(DataType.STRING)

    override fun createBinder(): ScreenBinder {
        return bindLayout(R.layout.create_field) { view ->
            view.findViewById<Toolbar>(R.id.toolbar)
                .setNavigationOnClickListener { router.popController(this@CreateFieldScreen) }
            val nameField = bind<InputFieldView>(
                R.id.name_field
            ) {
                bindText(nameFlow, true)
            }
            bind<ReselectableSpinner>(R.id.type_spinner) {
                val typeAdapter = app.fields.editing.CreateFieldScreen.DataTypeAdapter()
                this.view.adapter = typeAdapter
                // Maps the picked position back to its DataType, and typeFlow keeps the last pick.
                this.view.onItemSelectedListener = { position, _ ->
                    typeFlow.value = typeAdapter.getItem(position)
                }
            }
            bind<Button>(R.id.save_button) {
                throttledClick {
                    val name = nameFlow.value
                    // Only an empty string blocks saving. nameField is kept from the bind above so
                    // the error can be set on it here.
                    if (name.isEmpty()) {
                        nameField.view.setError(view.context.getString(R.string.error_name_required))
                    } else {
                        // The new property gets id 0L and the entity type passed to the
                        // constructor.
                        UserSelectionRequest.post(PropertyItem2(
                            property = Property(
                                id = 0L, name = name, dataType = typeFlow.value, entityType = entityType
                            )
                        ))
                        // Closes the screen only after the request is posted; on the error branch
                        // the screen stays open.
                        router.popController(this@CreateFieldScreen)
                    }
                }
            }
        }
    }

}
