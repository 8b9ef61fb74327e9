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
  val link: () -> Unit = {}
)
