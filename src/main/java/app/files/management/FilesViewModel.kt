/*
 * On creation, loads the current local files, groups them by type, sums each group's sizes and
 * publishes the totals keyed by each type's localized label. removeAllFiles clears the storage and
 * empties that map. Both paths set loading to true while they run and back to false when they
 * finish.
 */
package app.files.management

import android.content.Context
import app.files.FileStorage
import storage.LocalFileDataStore
import com.belbero.files.storage.FileType
import app.navigation.TaggedCoroutineHost
import com.belbero.files.storage.LocalFile
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class FilesViewModel : TaggedCoroutineHost() {

    private val fileRepository: LocalFileDataStore by inject()
    private val context: Context by inject()

    /**
     * Starts true because the init block begins loading straight away.
     */
    val loading = MutableStateFlow(true)
    val fileSizes = MutableStateFlow<Map<String, Long>>(emptyMap())

    init {
        scope.launch {
            val files: List<LocalFile> = fileRepository.readCurrent().toList()
            val groupedFiles: MutableMap<FileType, MutableList<LocalFile>> = mutableMapOf()
            for (f in files) {
                groupedFiles.getOrPut(f.type) { mutableListOf() }.add(f)
            }
            val sizes: MutableMap<FileType, Long> = mutableMapOf()
            for ((t, files) in groupedFiles) {
                // Two files of one type sized 100 and 300 give that type a total of 400.
                sizes[t] = files.sumOf { it.size }
            }
            // Types whose labels resolve to the same string collide here, and mapKeys keeps the
            // last one.
            fileSizes.value = sizes.mapKeys { context.getString(it.key.textRes) }
            loading.value = false
        }
    }

    /**
     * The returned Job lets a caller wait until removal and the map reset are done.
     */
    fun removeAllFiles(): Job {
        return scope.launch {
            loading.value = true
            FileStorage.removeAllFiles()
            fileSizes.value = emptyMap()
            loading.value = false
        }
    }
}
