package asia.systemx.smsbridge

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

object Updater {
    // True when the stored latest version is newer than the installed one.
    fun available(ctx: Context): Boolean {
        val latest = Store.latest(ctx)
        // An empty stored value never counts as an update.
        return latest.isNotEmpty() && newer(latest, installed(ctx))
    }

    // The installed version, as the manifest gives it.
    fun installed(ctx: Context): String = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName

    // Compares dotted versions part by part; missing or non-numeric parts count as 0.
    fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            // The first differing part decides: "1.10" beats "1.9" since 10 > 9; "1.6" and "1.6.0"
            // are equal, so false.
            if (d != 0) return d > 0
        }
        return false
    }

    // Downloads the APK, checks its hash and hands it to the package installer.
    fun download(activity: Activity, url: String, onFail: () -> Unit) {
        // Without install permission this only opens the settings screen and returns; the download
        // must be started again.
        if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.packageName)))
            return
        }
        val dir = File(activity.getExternalFilesDir(null), "updates")
        dir.mkdirs()
        val file = File(dir, "system-x-sms.apk")
        // Removes an earlier APK so the exists check below can only see this download.
        file.delete()
        val id = activity.getSystemService(DownloadManager::class.java).enqueue(
            DownloadManager.Request(Uri.parse(url))
                .setDestinationUri(Uri.fromFile(file))
                .setTitle(activity.getString(R.string.app_name))
                .setMimeType("application/vnd.android.package-archive"))
        val app = activity.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // The broadcast fires for every finished download; others are ignored and the
                // receiver stays registered.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != id) return
                // runCatching keeps a second unregister from throwing.
                runCatching { app.unregisterReceiver(this) }
                if (file.exists() && file.length() != 0L) {
                    // On a hash mismatch the file is deleted so it can never reach the installer.
                    if (!Release.verified(file, Store.str(ctx, "latest_sha"))) {
                        file.delete()
                        onFail()
                        return
                    }
                    val uri = FileProvider.getUriForFile(app, app.packageName + ".files", file)
                    app.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    return
                }
                onFail()
            }
        }
        // Exported because the completion broadcast comes from the system download service. Held by
        // the application, so leaving the screen before the download ends loses no install step.
        ContextCompat.registerReceiver(app, receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
    }
}
