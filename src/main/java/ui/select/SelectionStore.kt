/*
 * Paged data source that also keeps the set of selected models in a state flow that observers can
 * collect.
 */
package ui.select

import app.repository2.SimpleDataSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

abstract class SelectionStore<Model>(
  parentJob: Job,
  pageSize: Int = 30,
) : SimpleDataSource<Model>(bucketSize = pageSize, parentJob = parentJob) {

  protected abstract val isMultiSelect: Boolean

  val selectedModels: MutableStateFlow<Set<Model>> = MutableStateFlow(emptySet())

  fun addSelected(model: Model) {
    // In single-select mode the new model replaces the set, so {a} plus b gives {b}; in
    // multi-select it gives {a, b}.
    selectedModels.update { if (isMultiSelect) it + model else setOf(model) }
  }

  fun removeSelected(model: Model) {
    selectedModels.update { it - model }
  }

  /**
   * Returns -1 when the model is not among the copied items.
   */
  fun positionOf(model: Model): Int = itemsCopy.indexOf(model)

}
