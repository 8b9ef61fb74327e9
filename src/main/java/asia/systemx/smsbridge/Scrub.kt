/*
 * Masks sensitive text for display. remember keeps up to 100 recent literal values in a queue
 * shared under a lock. clean first replaces those literals, then bearer tokens, emails, phone-like
 * digit runs and long token-like strings.
 */
package asia.systemx.smsbridge

object Scrub {
  private val seen = ArrayDeque<String>()
  private val lock = Any()
  private val phone = Regex("(?<![\\w.])\\+?\\d[\\d ()\\-]{7,}\\d(?![\\w.])")
  private val bearer = Regex("(?i)bearer\\s+\\S+")
  private val secret = Regex("[A-Za-z0-9_\\-]{32,}")
  private val email = Regex("[\\w.+\\-]+@[\\w\\-]+\\.[\\w.\\-]+")

  fun remember(vararg values: String?) {
    synchronized(lock) {
      values.forEach { raw ->
        val value = raw?.trim().orEmpty()
        if (value.length >= 4) {
          // Removing before re-adding moves a repeated value to the newest end, so the trim below
          // drops the oldest values first.
          seen.remove(value)
          seen.addLast(value)
          while (seen.size > 100) seen.removeFirst()
        }
      }
    }
  }

  fun clean(raw: String?): String {
    var text = raw.orEmpty()
    val tracked = synchronized(lock) { seen.toList() }
    // Longest values go first, so a tracked value that contains a shorter one is masked whole, not
    // only in part.
    tracked.sortedByDescending { it.length }.forEach { value ->
      text = text.replace(value, "<скрыто>")
    }
    text = text.replace(bearer, "Bearer <токен>")
    text = text.replace(email, "<почта>")
    text = text.replace(phone, "<номер>")
    text = text.replace(secret, "<секрет>")
    return text
  }
}
