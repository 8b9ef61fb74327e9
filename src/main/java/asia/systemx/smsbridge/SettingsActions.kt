package asia.systemx.smsbridge

/** Колбэки экрана «Настройки». */
class SettingsActions(
  val switchOrg: () -> Unit,
  val unpair: () -> Unit,
  val privacy: () -> Unit,
  val permissions: () -> Unit,
  val checkUpdate: () -> Unit,
  val back: () -> Unit,
  val assist: () -> Unit = {},
  val quick: (Boolean) -> Unit = {},
  val diag: () -> Unit = {},
  val link: () -> Unit = {},
  // Called by Screens.settings only.
  val mode: (Boolean) -> Unit = {},
  val fix: (String) -> Unit = {},
  val promiseDetails: () -> Unit = {},
  val browseLinks: () -> Unit = {},
  val diagnostics: (Boolean) -> Unit = {}
)
