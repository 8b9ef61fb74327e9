package asia.systemx.smsbridge

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * Reads shown() on every call, so swapping the list and notifying the adapter updates the
 * rows without a new adapter.
 */
class JournalAdapter(
    private val shown: () -> List<JItem>,
    private val k: Kit,
) : BaseAdapter() {

    override fun getCount() = shown().size
    override fun getItem(position: Int) = shown()[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = shown()[position]
        val (fg, bg) = Screens.tone(k, item.kind)
        return k.column().apply {
            if (position > 0) addView(k.divider())
            // Numbers of 11 or more characters get a leading "+" unless they carry one; shorter
            // ones are shown as stored.
            val phone = if (item.phone.length >= 11 && !item.phone.startsWith("+")) "+${item.phone}" else item.phone
            // Blank parts are dropped so no separator dangles; both blank gives an empty line.
            val meta = listOf(item.time, item.text).filter { it.isNotBlank() }.joinToString(" · ")
            addView(
                k.listRow(
                    phone,
                    meta,
                    k.pill(Screens.kindLabel(k, item.kind), fg, bg),
                )
            )
        }
    }
}
