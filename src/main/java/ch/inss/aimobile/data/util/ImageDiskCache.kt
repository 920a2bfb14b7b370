package ch.inss.aimobile.data.util

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Disk-based cache for images.
 *
 * Images are stored as PNG files in context.cacheDir/images/<id>.png.
 */
@Singleton
class ImageDiskCache @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * Created once at construction; save does not recreate it, so writeBytes throws if it is
     * removed later.
     */
    private val cacheDir: File = File(context.cacheDir, "images").also { it.mkdirs() }

    /** Writes [bytes] to the cache under [id] and returns the resulting [File]. */
    fun save(id: String, bytes: ByteArray): File {
        // The same id overwrites the earlier file, and the bytes are stored as given whatever
        // their format.
        val file = File(cacheDir, "$id.png")
        file.writeBytes(bytes)
        return file
    }

    /** Returns the cached [File] for [id], or null if not present. */
    fun getFile(id: String): File? = File(cacheDir, "$id.png").takeIf { it.exists() }

    /** Deletes the cached file for [id], if it exists. */
    fun delete(id: String) {
        val file = File(cacheDir, "$id.png")
        if (file.exists()) {
            file.delete()
            Log.d(TAG, "Deleted cached image: $id")
        }
    }

    companion object {
        private const val TAG = "ImageDiskCache"
    }
}
