/*
 * Reads the field's text at click time and passes it unchanged to submit.
 */
package asia.systemx.smsbridge

import android.widget.EditText

internal class PairSubmitAction(
    private val submit: (String) -> Unit,
    private val code: EditText,
) : () -> Unit {

    override fun invoke() {
        submit(code.text.toString())
    }
}
