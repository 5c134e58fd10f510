/*
 * Lists one row per entity type that can carry custom fields, each row holding the names of that
 * type's custom properties, and tapping a row opens EntityFieldsScreen for that type. The binder
 * wires the toolbar, RecyclerView and adapter once. A lifecycle listener then refills the adapter
 * on every attach: it builds the rows in entityItems on Dispatchers.Default and sets them from
 * mainScope.
 */
package app.fields.editing

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFeatures
import app.config.AppSettings
import app.items3.DecoratedItem
import app.navigation.BaseScreen
import app.navigation.navigateTo
import com.bluelinelabs.conductor.Controller
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.PropertyType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject

class FieldsScreen : BaseScreen() {

    private val viewModel: AppSettings by inject()

    override fun createBinder(): ScreenBinder = bindLayout(R.layout.f_fields_1) { rootView ->
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { router.popController(this@FieldsScreen) }

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler)
        val layoutManager = LinearLayoutManager(recyclerView.context)

        // With no item animator, replacing the whole list on each attach redraws the rows without
        // change animations.
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DecoratedItem.createItemDecoration())
        DecoratedItem.setDividerColor(ContextCompat.getColor(recyclerView.context, R.color.divider))

        val adapter = FastItemAdapter<DecoratedItem<*>>()
        // Returning true marks every click as consumed, including clicks on rows that are not
        // CustomFieldsItem.
        adapter.onClickListener = { _, _, item, _ ->
            if (item is CustomFieldsItem) {
                router.navigateTo(EntityFieldsScreen(item.entityType))
            }
            true
        }
        recyclerView.adapter = adapter

        // Reload the field lists every time the screen is attached
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postAttach(controller: Controller, view: View) {
                mainScope.launch {
                    adapter.set(entityItems())
                }
            }
        })
    }

    private suspend fun entityItems(): List<CustomFieldsItem> {
        return withContext(Dispatchers.Default) {
            val properties = viewModel.contactRepository.readCurrent()

            // Properties are grouped by entity type, and only the names of CUSTOM fields are kept.
            // For example, a TASK with one CUSTOM and one other property maps to a single name.
            val groupedProperties = properties.groupBy { it.entityType }
            val parameterMap = groupedProperties.mapValues { (_, value) ->
                value.filter { it.field == PropertyType.CUSTOM }.map { it.name }
            }

            val entityItems = mutableListOf<CustomFieldsItem>()
            // CRM rows are added only when hasCrm is true, while TASK and USER rows are always
            // added, so the list has 7 rows or 2. A type with no custom properties still gets a
            // row, with an empty list.
            if (AppFeatures.hasCrm()) {
                entityItems += CustomFieldsItem(EntityType.DEAL, parameterMap[EntityType.DEAL] ?: emptyList())
                entityItems += CustomFieldsItem(EntityType.CLIENT, parameterMap[EntityType.CLIENT] ?: emptyList())
                entityItems += CustomFieldsItem(EntityType.ORGANIZATION, parameterMap[EntityType.ORGANIZATION] ?: emptyList())
                entityItems += CustomFieldsItem(EntityType.CUSTOMERPRODUCT, parameterMap[EntityType.CUSTOMERPRODUCT] ?: emptyList())
                entityItems += CustomFieldsItem(EntityType.CUSTOMERSERVICE, parameterMap[EntityType.CUSTOMERSERVICE] ?: emptyList())
            }
            entityItems += CustomFieldsItem(EntityType.TASK, parameterMap[EntityType.TASK] ?: emptyList())
            entityItems += CustomFieldsItem(EntityType.USER, parameterMap[EntityType.USER] ?: emptyList())

            entityItems.forEach { item ->
                item.decorate()
                    .setBackgroundColor(R.color.card_background, false)
            }

            // Only the last row loses its divider and gets bottom decoration with an offset of 24,
            // which closes the card group.
            entityItems.lastOrNull()?.let {
                it.setDivider(false).decorateBottom()
                    .setBottomOffset(24)
            }

            entityItems
        }
    }
}
