/*
 * Runs a list source whose only load is a fixed list of operations, attaches it behind a one-row
 * header adapter in a shared FastAdapter, waits out its background work, and reads every row's
 * name back. The header at FastAdapter position 0 shows whether the source's own positions were
 * shifted by one before reaching the adapter.
 */
package app.items3

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter as FastItemAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A list source's operations reach its adapter in the order they were appended, with the
 * source's own positions turned into the FastAdapter's, also when another adapter stands before it.
 */
@RunWith(RobolectricTestRunner::class)
class ListDataSourceTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    private class Row(val name: String) : DecoratedItem<RecyclerView.ViewHolder>() {
        override val type = 1
        override val layoutRes = 0
        override fun getViewHolder(v: View) = object : RecyclerView.ViewHolder(v) {}
    }

    /**
     * Appends each step in one operation, in list order, which is the order the test expects them
     * applied.
     */
    private class Rows(private val steps: List<Operation<Row>>) : ListDataSource<Row>() {
        override fun loadItems() = operation { steps.forEach { append(it) } }
    }

    private fun namesAfter(vararg steps: Operation<Row>): List<String> {
        val header = FastItemAdapter<Row>().apply { add(Row("header")) }
        val fastAdapter = FastAdapter.with(listOf(header))
        // attachPosition = 1 puts the source after the header's single row, so source position 0
        // is FastAdapter position 1.
        Rows(steps.toList()).attach(RecyclerView(RuntimeEnvironment.getApplication()), fastAdapter, attachPosition = 1)
        // The operations run off the main thread and are applied on it: let both run out.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Every item is cast to Row, the header included, which holds only while both adapters
        // hold Row items.
        return (0 until fastAdapter.itemCount).map { (fastAdapter.getItem(it) as Row).name }
    }

    @Test
    fun insertSetAndRemoveApplyInOrderAtTheSourcesOwnPositions() {
        // Trace: [a, b, c], then x at 1 gives [a, x, b, c], remove(0) gives [x, b, c], set y at 2
        // gives [x, b, y], shown after the header.
        val names = namesAfter(
            Operation.insert(listOf(Row("a"), Row("b"), Row("c"))),
            Operation.insertItem(Row("x"), 1),
            Operation.remove(0),
            Operation.set(Row("y"), 2),
        )
        assertEquals(listOf("header", "x", "b", "y"), names)
    }

    @Test
    fun removeOfARangeAndClear() {
        // From [a, b, c, d], remove(0, 3) takes off a, b and c, leaving d.
        assertEquals(listOf("header", "d"), namesAfter(
            Operation.insert(listOf(Row("a"), Row("b"), Row("c"), Row("d"))),
            Operation.remove(0, 3),
        ))
        // Replacing the items with an empty list clears the source, leaving only the header.
        assertEquals(listOf("header"), namesAfter(Operation.insert(listOf(Row("a"))), Operation.replaceItems(emptyList())))
    }
}
