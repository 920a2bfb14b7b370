/*
 * Shows a list of image files in a full-screen dialog and holds two helpers that copy a file into
 * the shared gallery or send it to another app. ImageViewer owns the pager state, a list of page
 * indices, a snackbar host and a coroutine scope, and passes them all to ImageViewerTopBarActions,
 * which draws the action buttons. Each page keeps its own zoom and pan state, which a pointer
 * handler writes and a graphics layer reads. The current page is reported to the caller whenever
 * it changes. A delete always reaches onDeleteOriginal before onDelete.
 */
package ch.inss.aimobile.ui.screen.image

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import ch.inss.aimobile.R
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.io.File

/**
 * Full-screen viewer over [imageFiles], opened on [initialPage]: pages swipe, a pinch zooms and
 * pans (detectZoomAndPan), and the top bar saves, keeps, deletes and shares the page shown.
 * [isPageKept] gives a page's server record flag (kept or not; null without a record), which
 * the keep button shows and [onKeepToggle] flips; Delete calls [onDeleteOriginal] for the page's
 * server original, then [onDelete] for its image in the history.
 */
@Composable
fun ImageViewer(
    imageFiles: List<File>,
    initialPage: Int,
    imageSavePath: String,
    onDismiss: () -> Unit,
    onPageChanged: (Int) -> Unit,
    isPageKept: (Int) -> Boolean?,
    onDeleteOriginal: (Int) -> Unit,
    keepLoading: Boolean,
    onDelete: (Int) -> Unit,
    onKeepToggle: (Int) -> Unit
) {
    // The page count is a lambda over imageFiles.size, so the count follows the list the
    // composable was last called with.
    val pagerState = rememberPagerState(initialPage) { imageFiles.size }
    // Holds page indices for as long as the viewer stays composed. In the shown code only
    // ImageViewerTopBarActions reads or changes it.
    val savedPages = remember { mutableStateListOf<Int>() }
    // Shared by the top bar actions, which show messages through it, and the SnackbarHost at the
    // bottom of the dialog, which draws them.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Keyed on currentPage, so it runs once on first composition and again each time the shown
    // page changes. The caller therefore always knows the current index.
    LaunchedEffect(pagerState.currentPage) { onPageChanged(pagerState.currentPage) }

    // Turning off usePlatformDefaultWidth lets the dialog fill the screen width instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                val scale = remember { mutableFloatStateOf(1f) }
                val offset = remember { mutableStateOf(Offset.Zero) }
                // getOrNull hands Coil a null model instead of throwing when page is past the end
                // of imageFiles.
                AsyncImage(
                    model = ImageRequest.Builder(context).data(imageFiles.getOrNull(page)).build(),
                    contentDescription = stringResource(R.string.image_generated_cd),
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) { awaitEachGesture { detectZoomAndPan(scale, offset) } }
                        .graphicsLayer {
                            // The state is read inside the graphicsLayer block, so a zoom or pan
                            // change updates only the layer and does not recompose the page.
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                        },
                    contentScale = ContentScale.Fit
                )
            }
            // The bar is drawn after the pager in the same Box, so it sits on top of the image and
            // gets touches in its area first.
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cd_close), tint = Color.White)
                }
                // The weighted spacer takes all free width, which pushes the actions to the right
                // edge while Close stays on the left.
                Spacer(Modifier.weight(1f))
                // Labels are resolved here with stringResource. The delete lambda fixes the order:
                // the server original first, then the history image.
                ImageViewerTopBarActions(
                    pagerState = pagerState,
                    savedPages = savedPages,
                    imageFiles = imageFiles,
                    context = context,
                    imageSavePath = imageSavePath,
                    scope = scope,
                    savedToFormat = stringResource(R.string.image_saved_to),
                    saveFailedMsg = stringResource(R.string.image_save_failed),
                    onKeepToggle = onKeepToggle,
                    isKept = isPageKept,
                    imageUnkeptMsg = stringResource(R.string.image_unkept),
                    imageKeptMsg = stringResource(R.string.image_kept),
                    keepLoading = keepLoading,
                    onDelete = { page -> onDeleteOriginal(page); onDelete(page) },
                    localSnackbarHostState = snackbarHostState
                )
            }
            // Placed inside the dialog's Box so messages appear over the viewer and are not hidden
            // behind the dialog.
            SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/**
 * Copies [file] into the gallery under [path], the image save location setting (a folder under
 * shared storage, "Pictures/AIMobile" by default): through MediaStore from Android 10, straight
 * into external storage before. False when the copy fails.
 */
internal fun saveFileToGallery(context: Context, file: File, path: String): Boolean = try {
    // From API 29 (Q) the copy goes through MediaStore with a relative path, so no direct file
    // path on shared storage is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            // The MIME type is always image/png, whatever the file's own extension.
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, path)
        }
        val resolver = context.contentResolver
        // A null insert or output stream throws at the !!, and the catch below turns that into
        // false.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
    } else {
        // mkdirs creates any missing folders, and its result is not checked. If the folder still
        // doesn't exist, copyTo throws and the function returns false.
        @Suppress("DEPRECATION")
        val target = File(File(Environment.getExternalStorageDirectory(), path).apply { mkdirs() }, file.name)
        file.copyTo(target, overwrite = true)
        // Asks the media scanner to index the new file so that gallery apps list it. No completion
        // callback is passed.
        MediaScannerConnection.scanFile(context, arrayOf(target.path), arrayOf("image/png"), null)
    }
    // Reached only when every step above finished without throwing.
    true
} catch (e: Exception) {
    false
}

/** Offers [file] to other apps: an ACTION_SEND chooser over the app's FileProvider (xml/file_paths). */
internal fun shareFile(context: Context, file: File) {
    // The authority must match the FileProvider declared for the app. getUriForFile throws for a
    // file outside the configured paths, and nothing here catches that.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the receiving app open the content URI without any storage
        // permission of its own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser asks the user to pick a target app each time, titled with the image_share
    // string.
    context.startActivity(Intent.createChooser(send, context.getString(R.string.image_share)))
}
