/*
 * Adds save, keep, delete and share icon buttons to the image viewer's top bar, each acting on the
 * pager's current page. Save copies the matching file to the gallery through saveFileToGallery and
 * records the page in savedPages, a list shared with the caller that disables saving for pages
 * already saved. The keep button appears only when onKeepToggle is given. Delete and share hand
 * the current index to onDelete and shareFile. Outcomes are shown as snackbars on
 * localSnackbarHostState, launched in scope.
 */
package ch.inss.aimobile.ui.screen.image

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import ch.inss.aimobile.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 顶部工具栏：保存 / 保留 / 删除 / 分享 4 个按钮 */
@Composable
internal fun RowScope.ImageViewerTopBarActions(
    pagerState: PagerState,
    savedPages: SnapshotStateList<Int>,
    imageFiles: List<File>,
    context: Context,
    imageSavePath: String,
    scope: CoroutineScope,
    savedToFormat: String,
    saveFailedMsg: String,
    onKeepToggle: ((Int) -> Unit)?,
    isKept: ((Int) -> Boolean?)?,
    imageUnkeptMsg: String,
    imageKeptMsg: String,
    keepLoading: Boolean,
    onDelete: (Int) -> Unit,
    localSnackbarHostState: SnackbarHostState,
) {
    // 保存（下载）
    val currentPage = pagerState.currentPage // 当前页码（0起）
    val isSaved = savedPages.contains(currentPage) // 当前页是否已保存
    // currentPage is a remember key, so the click lambda is rebuilt whenever the page changes and
    // saves the page shown at the last recomposition; imageFiles must hold an entry at that index
    // or the lookup throws.
    val onSave = androidx.compose.runtime.remember(imageFiles, currentPage, context, imageSavePath, scope, savedToFormat, saveFailedMsg) {
        {
            val file = imageFiles[currentPage]
            val ok = saveFileToGallery(context, file, imageSavePath)
            if (ok) {
                // Adding the index changes the snapshot list, so recomposition shows the check
                // icon and disables the button for this page.
                savedPages.add(currentPage)
                // savedToFormat needs one format placeholder, which receives imageSavePath.
                scope.launch { localSnackbarHostState.showSnackbar(String.format(savedToFormat, imageSavePath)) }
            } else {
                scope.launch { localSnackbarHostState.showSnackbar(saveFailedMsg) }
            }
            // Makes the lambda return Unit instead of the Job from launch, so it matches
            // IconButton's onClick type.
            Unit
        }
    }
    androidx.compose.material3.IconButton(
        onClick = onSave,
        enabled = !isSaved,
    ) {
        androidx.compose.material3.Icon(
            imageVector = if (isSaved) androidx.compose.material.icons.Icons.Default.Check else androidx.compose.material.icons.Icons.Default.Download,
            contentDescription = stringResource(if (isSaved) R.string.image_saved_to_gallery else R.string.image_save_to_gallery),
            tint = androidx.compose.ui.graphics.Color.White
        )
    }
    // 保留开关
    if (onKeepToggle != null) {
        val kept = isKept?.invoke(currentPage) // 当前页是否保留（true=已保留）null=无记录
        val hasRecord = kept != null // 是否有记录
        val isKeptVal = kept == true // 是否已保留
        // hasRecord and isKeptVal are captured at composition and are keys, so the lambda is
        // rebuilt when the page's record changes.
        val onKeep = androidx.compose.runtime.remember(hasRecord, onKeepToggle, pagerState, scope, isKeptVal, imageUnkeptMsg, imageKeptMsg) {
            {
                if (hasRecord) {
                    // The index is read from pagerState at click time. The message uses the state
                    // from before the toggle: a page that was kept shows imageUnkeptMsg, because
                    // the toggle has just cleared it.
                    onKeepToggle.invoke(pagerState.currentPage)
                    // 提示已保留/已取消保留
                    scope.launch {
                        localSnackbarHostState.showSnackbar(
                            if (isKeptVal) imageUnkeptMsg else imageKeptMsg,
                        )
                    }
                }
            }
        }
        androidx.compose.material3.IconButton(
            onClick = onKeep,
            // 无记录时禁用（置灰），有记录时高亮/正常
            enabled = hasRecord && !keepLoading, // 加载中也禁用
        ) {
            // A filled star marks kept pages. Pages without a record also get the outline star.
            androidx.compose.material3.Icon(
                imageVector = if (isKeptVal) androidx.compose.material.icons.Icons.Default.Star else androidx.compose.material.icons.Icons.Default.StarOutline,
                contentDescription = stringResource(if (isKeptVal) R.string.image_unkeep else R.string.image_keep),
                // 无记录时使用半透明灰色提示不可操作
                tint = when {
                    !hasRecord -> androidx.compose.ui.graphics.Color.White.copy(alpha = 0.3f)
                    isKeptVal -> androidx.compose.ui.graphics.Color(0xFFFFC107) // Amber-500，已保留
                    else -> androidx.compose.ui.graphics.Color.White             // 未保留
                },
            )
        }
    }
    // 删除
    val onDeleteClick = androidx.compose.runtime.remember(onDelete, pagerState) {
        {
            // The page is read only when tapped, so the lambda stays correct across page changes
            // without the page as a remember key.
            onDelete.invoke(pagerState.currentPage)
        }
    }
    androidx.compose.material3.IconButton(
        onClick = onDeleteClick,
    ) {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Delete,
            contentDescription = stringResource(R.string.image_delete),
            tint = androidx.compose.ui.graphics.Color.White
        )
    }
    // 分享
    val onShare = androidx.compose.runtime.remember(imageFiles, pagerState, context) {
        {
            // The index is read when tapped, and imageFiles must still hold an entry there.
            val file = imageFiles[pagerState.currentPage]
            shareFile(context, file)
        }
    }
    androidx.compose.material3.IconButton(onClick = onShare) {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Share,
            contentDescription = stringResource(R.string.image_share),
            tint = androidx.compose.ui.graphics.Color.White
        )
    }
}
