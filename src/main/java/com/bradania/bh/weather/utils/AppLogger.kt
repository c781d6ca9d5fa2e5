/*
 * Central logging object. Every message goes through writeLog, which DES-encrypts it with
 * DesEncryptor, compresses the result with CommonUtils.compressString, wraps it in #^^^# markers
 * and adds it to the Crashlytics log. logI, logFormatted and logThrowable turn their input into a
 * string and pass it on, and logToCrashlytics also records the exception itself. A separate path
 * shares log files: initLogFile must run first, then showLogFilePicker lists the files in the
 * folder of logFile, collects the checked indices in a set, and the OK button turns them into URIs
 * for a send intent.
 */
package com.bradania.bh.weather.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppLogger {

    /**
     * Set once by initLogFile; while null, showLogFilePicker only logs a message and returns.
     */
    private var logFile: File? = null
    private const val logTag = "MAIN_LOG_APP"
    private const val maxLogLength = 2048
    /**
     * Fetched from FirebaseCrashlytics.getInstance() on every access, not cached.
     */
    val crashlytics: FirebaseCrashlytics
        get() = FirebaseCrashlytics.getInstance()

    /**
     * Callers written as AppLogger.instance.x() reach this object.
     */
    val instance: AppLogger
        get() = this

    fun initLogFile(context: Context) {
        // Only the first call builds the file, so the dd-MM-yyyy date in its name is that of the
        // first call and later calls keep it even after the date changes.
        if (logFile == null) {
            val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.US)
            val dateNowStr = simpleDateFormat.format(Date())
            logFile = File(
                context.getExternalFilesDir(null),
                "LOG_WEATHER_1.0.78-bh_" + Build.MODEL + "_" + dateNowStr + ".txt"
            )
        }
    }

    /**
     * Encrypts and compresses the message and logs it to Crashlytics.
     */
    @Synchronized
    fun writeLog(message: String?) {
        // Null and empty messages are dropped without logging anything.
        if (!message.isNullOrEmpty()) {
            // Any failure in encryption, compression or logging is swallowed, so writeLog never
            // throws to its caller.
            try {
                val encrypted = DesEncryptor.encrypt(message)
                val compressed = CommonUtils.compressString(encrypted)
                val messageToSend = "#^^^# $compressed #/^^^#"
                crashlytics.log(messageToSend)
            } catch (t: Throwable) {
            }
        }
    }

    fun logI(message: String?) = writeLog(message)

    @Synchronized
    fun logFormatted(pattern: String?, vararg args: Any) {
        // With no args the message is empty and writeLog drops it, even if the pattern holds text;
        // a null pattern with args is formatted as the literal text "null".
        val message = if (args.isNotEmpty()) String.format(
            Locale.US,
            pattern ?: "null",
            *args
        )
        else ""
        writeLog(message)
    }

    @Synchronized
    fun logThrowable(t: Throwable) {
        val message = stackTraceToString(t)
        writeLog(message)
    }

    fun logToCrashlytics(exception: Exception?) {
        writeLog("logCrashlytics")
        try {
            // A null exception makes !! throw, and the catch turns that into a logged message
            // rather than a crash.
            crashlytics.recordException(exception!!)
        } catch (t: Throwable) {
            val errorMessage = "@ logCrashlytics::Exception:" + t.message
            writeLog(errorMessage)
        }
    }

    fun logException(exception: Exception?, context: Context?) {
        logToCrashlytics(exception)
    }

    private fun stackTraceToString(e: Throwable): String {
        // Collects the full stack trace, causes included, in memory; the flush before toString
        // makes sure nothing stays buffered in the PrintWriter. 256 is only the initial capacity.
        val sw = StringWriter(256)
        val pw = PrintWriter(sw, false)
        e.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    fun showLogFilePicker(context: Activity) {
        try {
            if (logFile == null) {
                val message = "@ file == null Init writable EDebug before using!"
                writeLog(message)
                return
            }
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Choose files")
            // Lists every file in the folder of logFile, not only this process's file; dialog item
            // indices equal positions in this array.
            val files = logFile?.parentFile?.listFiles()
            val filesString: MutableList<String> = ArrayList()
            if (files != null) {
                for (file in files) filesString.add(file.name)
            }
            // Shared by both click handlers, so OK sees exactly the indices that were ticked.
            val selectedItemBoolArr = HashSet<Int>()
            val items = filesString.toTypedArray<CharSequence?>()
            builder.setMultiChoiceItems(
                items, null
            ) { _: DialogInterface?, indexSelected: Int, isChecked: Boolean ->
                onLogFileChecked(selectedItemBoolArr, indexSelected, isChecked)
            }
            builder.setPositiveButton(
                "OK"
            ) { _: DialogInterface?, _: Int ->
                onLogFilesSelected(
                    selectedItemBoolArr,
                    files,
                    context
                )
            }
            builder.setNegativeButton("Cancel", null)
            val dialog = builder.create()
            dialog.show()
        } catch (t: Exception) {
            logThrowable(t)
        }
    }

    private fun onLogFileChecked(
        selectedItemBoolArr: MutableSet<Int>,
        which: Int,
        isChecked: Boolean
    ) {
        // Being a set, repeated add or remove of an index leaves it in a consistent state.
        if (isChecked) selectedItemBoolArr.add(which) else selectedItemBoolArr.remove(which)
    }

    private fun onLogFilesSelected(
        selectedItemBoolArr: Set<Int>,
        files: Array<File>?,
        context: Activity
    ) {
        val fileList = mutableListOf<File>()
        // Walks the set in HashSet order, so shared files may come in a different order from the
        // list. Indices come from items built from this same array, so files is non-null whenever
        // one exists.
        for (index in selectedItemBoolArr) {
            fileList.add(files?.get(index)!!)
        }
        shareLogs(
            context, fileList
        )
    }

    private fun shareLogs(context: Activity, fileList: List<File>?) {
        try {
            val uris = ArrayList<Uri>()
            // With nothing selected a toast is shown on the UI thread and no share starts.
            if (fileList == null || fileList.isEmpty()) {
                context.runOnUiThread { showNoFilesToast(context) }
                return
            }
            for (file in fileList) {
                // Directories are skipped; only regular files are attached.
                if (file.isFile) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val photoURI = FileProvider.getUriForFile(
                            context, "com.bradania.bh.weather.logs.provider", file
                        )
                        uris.add(photoURI)
                    } else {
                        uris.add(Uri.fromFile(file))
                    }
                }
            }
            val sendIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
            sendIntent.type = "vnd.android.cursor.dir/email"
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "App logs")
            // The chooser lets the user pick the app that receives all selected files in
            // EXTRA_STREAM.
            context.startActivity(Intent.createChooser(sendIntent, "App Logs"))
        } catch (ex: Exception) {
            logThrowable(ex)
        }
    }

    private fun showNoFilesToast(context: Activity) {
        Toast.makeText(context, "No selected log files", Toast.LENGTH_LONG).show()
    }
}
