package ui.stages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.filter2.BaseViewAdapter
import app.funnel2.R
import pipeline.PipelineType

/**
 * Lists every PipelineType value, in declaration order.
 */
class StageListAdapter : BaseViewAdapter() {

    private val templates = PipelineType.values()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_pipeline_template, parent, false)
        bindView(view, position, true)
        return view
    }

    override fun getItem(position: Int): PipelineType = templates[position]

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long = 0

    override fun getCount(): Int = templates.size

    /**
     * The compact view must itself be a TextView. The detailed summary needs a non-empty stages
     * array, because last() throws on an empty one.
     */
    override fun bindView(view: View, position: Int, detailed: Boolean) {
        val item = templates[position]

        if (detailed) {
            view.findViewById<TextView>(R.id.title).setText(item.title)
            val stages = view.context.resources.getStringArray(item.stages)
            view.findViewById<TextView>(R.id.stages).text =
                view.context.getString(
                    R.string.pipeline_stages_summary,
                    stages.drop(1).joinToString(separator = ", "),
                    stages.last()
                )
        } else {
            (view as TextView).setText(item.title)
        }
    }
}
