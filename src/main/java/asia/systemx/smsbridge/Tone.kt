/*
 * Pairs color resource ids into semantic tones for status display.
 */
package asia.systemx.smsbridge

// Semantic tones: foreground color and its soft background.
data class Tone(val fg: Int, val soft: Int) {
    companion object {
        val OK = Tone(R.color.sx_ok, R.color.sx_ok_soft)
        val WARN = Tone(R.color.sx_warn, R.color.sx_warn_soft)
        val ERR = Tone(R.color.sx_err, R.color.sx_err_soft)
        val IDLE = Tone(R.color.sx_muted, R.color.sx_surface2)
        /**
         * PAUSED, REPAIR and HEALTHY point at the same instances as WARN, ERR and OK.
         */
        val PAUSED = WARN
        val REPAIR = ERR
        val HEALTHY = OK
    }
}
