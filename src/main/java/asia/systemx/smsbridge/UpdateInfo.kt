/*
 * Carries an offered version, its changelog and a downloading flag, false by default.
 */
package asia.systemx.smsbridge

data class UpdateInfo(val version: String, val changelog: String, val downloading: Boolean = false)
