/*
 * Builds a support screen that hosts a preference fragment, whose two entries collect diagnostic
 * files and send them through the system share chooser. On each click the fragment gathers content
 * URIs: numbered log files, freshly written dump files (connections and installed apps, or the
 * on-screen log) and the newest crash files. It then hands the list to shareFiles, which picks a
 * single or multiple send intent. Every file is exposed through the same FileProvider authority,
 * and read access is granted on the intent. The dumps read state from static MainActivity calls
 * and from LogFragment's shared list.
 */
package com.cyvania.proxifier

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import java.io.File
import java.io.FileWriter

class SupportActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.support_activity)
        // The fragment is replaced on every onCreate, so after recreation a new fragment takes the
        // place of the restored one.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is treated as a back press, so the action-bar arrow leaves this screen the
        // same way the back button does.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        private fun shareFiles(context: Context, logFileUriArray: ArrayList<Uri>) {
            // One URI uses ACTION_SEND with a single stream extra; two or more use
            // ACTION_SEND_MULTIPLE with the whole list, so three URIs produce one multi-file
            // share.
            val shareIntent = if (logFileUriArray.size <= 1) {
                Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, logFileUriArray.first())
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, logFileUriArray)
            }
            // Every attachment is labelled text/plain whatever its contents, including the crash
            // files.
            shareIntent.type = "text/plain"
            // Without this grant the receiving app could not open the FileProvider content URIs.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, "Share log"))
        }

        /**
         * Sorts the crash directory newest first, takes the first limit entries, and removes older
         * files on disk. The limit is clamped: below 1 becomes 0, above 10 becomes 9, so 4
         * attaches the four newest.
         */
        private fun getCrashFilesList(
                context: Context,
                limitFilesNumber: Int
        ): ArrayList<Uri> {
            val crashFilesDir = File(context.getExternalFilesDir(null), "/Crash/")
            val outputList = arrayListOf<Uri>()
            val limitFilesNumberFinal = when {
                limitFilesNumber < 1 -> 0
                limitFilesNumber > 10 -> 9
                else -> limitFilesNumber
            }
            val filesArray = crashFilesDir.listFiles()
            // listFiles returns null when the directory is missing or unreadable, and then no
            // crash files are attached.
            filesArray ?: return outputList

            // Newest files first
            filesArray.sortWith { o1, o2 -> o2.lastModified().compareTo(o1.lastModified()) }
            // copyOf yields an array of nullable File, which is why each entry is null-checked
            // before use.
            val attachedLogFiles = if (filesArray.size > limitFilesNumberFinal) {
                filesArray.copyOf(limitFilesNumberFinal)
            } else {
                filesArray
            }

            // Keep only the ten newest crash files on disk
            if (filesArray.size > 10) {
                try {
                    // In newest-first order the entries from index 10 on are the oldest, and the
                    // catch lets attaching continue if a delete throws.
                    for (i in 10..filesArray.size) {
                        filesArray[i].delete()
                    }
                } catch (_: Throwable) {
                }
            }

            for (logFile in attachedLogFiles) {
                logFile ?: continue
                try {
                    val uri =
                            FileProvider.getUriForFile(
                                    context,
                                    "com.cyvania.proxifier.beta.log.fileprovider",
                                    logFile
                            )
                    outputList.add(uri)
                } catch (_: Throwable) {
                    // The first file the provider cannot map ends the loop, and only the URIs
                    // collected so far are returned.
                    return outputList
                }
            }

            return outputList
        }

        /**
         * Turns the requested count into the last index to probe, so 4 checks ProxifierLog.0.txt
         * through ProxifierLog.3.txt in order. A count below 1 still probes index 0, and the first
         * missing index stops the search, so later files after a gap are skipped.
         */
        private fun getLogFilesList(context: Context, limitFilesNumber: Int): ArrayList<Uri> {
            val logFilesDir = context.getExternalFilesDir(null)
            val outputList = arrayListOf<Uri>()
            val limitFilesNumberFinal = when {
                limitFilesNumber < 1 -> 0
                limitFilesNumber > 10 -> 9
                else -> limitFilesNumber - 1
            }
            try {
                for (i in 0..limitFilesNumberFinal) {
                    val file = File(logFilesDir, "/log/ProxifierLog.${i}.txt")
                    if (!file.exists()) {
                        break
                    }
                    val uri =
                            FileProvider.getUriForFile(
                                    context,
                                    "com.cyvania.proxifier.beta.log.fileprovider",
                                    file
                            )
                    outputList.add(uri)
                }
            } catch (_: Throwable) {}
            return outputList
        }

        /**
         * Writes one line per app and one line per connection, after first merging the second
         * call's results into the map returned by the first.
         */
        private fun createConnectionsDumpFile(fileWriter: FileWriter) {
            fileWriter.write("\n\n\nConnections\n\n")
            val conns = MainActivity.GetConnectionsAppsStatic(false, false)
            val udpConns = MainActivity.GetConnectionsAppsStatic(true, false)
            for (cApp in udpConns) {
                val mConnInfo = conns[cApp.key]
                // An app that appears only in the second result is added whole, and for an app in
                // both, its connections are copied in by key, replacing entries with the same key.
                if (mConnInfo == null) {
                    conns[cApp.key] = cApp.value
                } else {
                    for (udpConnDetails in cApp.value.connections) {
                        mConnInfo.connections[udpConnDetails.key] = udpConnDetails.value
                    }
                }
            }

            for (i in conns) {
                val connKey = i.key
                val connObj = i.value
                fileWriter.write(
                        "App: key = ${connKey}, uid = ${connObj.uid}, conn_count = ${connObj.connections.size}\n"
                )
                for (j in connObj.connections) {
                    val connObjTime = j.key
                    val connObjValue = j.value
                    fileWriter.write(
                            "\t Conn: key = ${connObjTime}, id = ${connObjValue.sessionId}, first_time = ${connObjValue.firstEventTime}, target = ${connObjValue.target}, status = ${connObjValue.status}, type = ${connObjValue.type}, last_time = ${connObjValue.lastEventTime}, data_down = ${connObjValue.downstreamData}, data_up = ${connObjValue.upstreamData}, sockets = ${connObjValue.linkedSocketList.size}"
                    )
                    // Each socket's toString is appended straight after the connection line with
                    // no separator, and the line ends after the last socket.
                    for (clSock in connObjValue.linkedSocketList) {
                        fileWriter.write(clSock.toString())
                    }
                    fileWriter.write("\n")
                }
            }
        }

        /**
         * Writes two sections, each as uid, label and package separated by tabs: apps from
         * getUserAvailableApplications, looked up again by package name, and then every app from
         * getAllApplications.
         */
        private fun createAppDumpFile(context: Context, fileWriter: FileWriter) {
            val pm = context.packageManager
            val availableApps = InstalledApplicationsSelection.getUserAvailableApplications(pm)
            val allApps = InstalledApplicationsSelection.getAllApplications(pm)
            fileWriter.write("\n\n\nApplications\n\n")
            fileWriter.write("User-available\n\n")
            for (i in availableApps) {
                // If a package cannot be found this lookup throws, and the exception reaches the
                // click handler's catch, so nothing is shared.
                val pInf = pm.getApplicationInfo(
                        i.activityInfo.packageName,
                        PackageManager.GET_META_DATA
                )
                val appLabel = pm.getApplicationLabel(pInf).toString()
                val packageName = pInf.packageName
                val appUid = pInf.uid.toString()
                fileWriter.write(appUid + " \t " + appLabel + " \t " + packageName + " ")
                fileWriter.write(" \n")
            }
            fileWriter.write("\n\nSystem-available\n\n")
            for (i in allApps) {
                val appLabel = pm.getApplicationLabel(i).toString()
                val packageName = i.packageName
                val appUid = i.uid.toString()
                fileWriter.write(appUid + " \t " + appLabel + " \t " + packageName + " ")
                fileWriter.write(" \n")
            }
        }

        private fun addStatDataToFile(fileWriter: FileWriter) {
            val statString = MainActivity.GetStatisticsFromNative(true)
            fileWriter.write("\n\n\nStatistics\n\n")
            fileWriter.write(statString)
        }

        /**
         * The file is overwritten on every call because the writer is opened without append.
         */
        private fun createSupportDataFile(context: Context): Uri {
            val logFilesDir = context.getExternalFilesDir(null)
            val file = File("$logFilesDir/SupportData.txt")
            val fileWriter = FileWriter(file, false)
            // Connections are written first, then the application lists; use closes the writer
            // even when a dump throws.
            fileWriter.use {
                createConnectionsDumpFile(fileWriter)
                createAppDumpFile(context, fileWriter)
                fileWriter.flush()
            }
            return FileProvider.getUriForFile(
                    context,
                    "com.cyvania.proxifier.beta.log.fileprovider",
                    file
            )
        }

        private fun createScreenLogDataFile(context: Context): Uri {
            val logFilesDir = context.getExternalFilesDir(null)
            val file = File("$logFilesDir/ScreenLogData.txt")
            val fileWriter = FileWriter(file, false)
            // Holds the list's monitor while iterating, so writers that synchronize on the same
            // list are kept out during the dump.
            synchronized(LogFragment.mLogList) {
                for (i in LogFragment.mLogList) {
                    var owner = ""
                    // A uid of -2 leaves the owner prefix out; any other uid, such as 10123, gives
                    // "package (10123) -" before the message.
                    if (i.mUid != -2) {
                        owner = i.mPackageName + " (" + i.mUid + ") -"
                    }
                    fileWriter.write("[${i.mDate} ${i.mTime}] $owner ${i.mMessageText}\n")
                }
            }
            fileWriter.flush()
            fileWriter.close()
            return FileProvider.getUriForFile(
                    context,
                    "com.cyvania.proxifier.beta.log.fileprovider",
                    file
            )
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.support_preferences, rootKey)

            findPreference<Preference>("supportShowLog")?.setOnPreferenceClickListener {
                try {
                    // The non-null assertion throws when the fragment is detached, and the catch
                    // below logs that as a sharing failure.
                    val context = activity!!
                    // Attaches up to four numbered log files followed by a dump of the on-screen
                    // log.
                    val uriArray = getLogFilesList(context, 4)
                    uriArray.add(createScreenLogDataFile(context))
                    shareFiles(context, uriArray)
                } catch (e: Exception) {
                    LogProcessor.L(
                            LogProcessor.N().E("Sharing failed: ", e.localizedMessage)
                    )
                }
                true
            }
            findPreference<Preference>("supportShareSupportData")?.setOnPreferenceClickListener {
                try {
                    val context = activity!!
                    // Shares up to two log files, the support dump, the on-screen log when file
                    // logging is disabled or no log file exists, and up to four newest crash files.
                    val uriArray = getLogFilesList(context, 2)
                    // This is checked before the support dump is added, because afterwards the
                    // list is never empty.
                    val noLogFiles = uriArray.isEmpty()
                    uriArray.add(createSupportDataFile(context))
                    if (!LogProcessor.getInstance().isFileLogEnabled() ||
                                    noLogFiles
                    ) {
                        uriArray.add(createScreenLogDataFile(context))
                    }
                    // Crash files are appended last, so they follow the log and dump files in the
                    // shared list.
                    uriArray.addAll(getCrashFilesList(context, 4))
                    shareFiles(context, uriArray)
                } catch (e: Exception) {
                    LogProcessor.L(
                            LogProcessor.N().E("Sharing failed: ", e.localizedMessage)
                    )
                }
                true
            }
        }
    }
}
