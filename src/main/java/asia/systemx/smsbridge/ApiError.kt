package asia.systemx.smsbridge

import java.io.IOException

/** HTTP-ошибка ядра: код ответа и признак отзыва устройства. */
class ApiError(val code: Int, message: String, val revoked: Boolean = false) : IOException(message)
