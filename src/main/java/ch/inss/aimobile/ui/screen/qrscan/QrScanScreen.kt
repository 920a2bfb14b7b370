/*
 * Turns the camera into a QR reader and hands the decoded text to the caller once. QrScanScreen
 * shows the preview only after the camera permission is granted, and before that asks for it.
 * QrCameraPreview builds one CameraX controller, whose analyzer decodes each frame's luminance
 * plane with ZXing on a single background thread and posts any text to the main thread. There the
 * screen drops blank text, shows a notice for it, and lets only the first non-blank text reach
 * onScanned. The camera is unbound and the analysis thread shut down when the preview leaves
 * composition.
 */
package ch.inss.aimobile.ui.screen.qrscan

import android.Manifest
import androidx.camera.core.ImageAnalysis
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.inss.aimobile.R
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors

/**
 * QR scan screen: asks for the camera permission, then shows the camera preview and hands the
 * text of the first QR code it reads to onScanned. The caller decides what the text means (the
 * Connect route applies it as an invite).
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun QrScanScreen(
    onScanned: (String) -> Unit,
    onBack: () -> Unit
) {
    // The permission state recomposes the screen when the grant changes, so the preview appears as
    // soon as the user allows the camera.
    val cameraPermission = rememberPermissionState(Manifest.permission.CAMERA)
    // onScanned leaves the screen; frames decoded before it is gone must not call it again.
    var scanned by remember { mutableStateOf(false) }
    // A code that holds no text carries no invitation.
    var invalid by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.connect_scan_qr_cd)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center
        ) {
            // The preview is composed only after the grant, so the camera is never bound without
            // permission.
            if (cameraPermission.status.isGranted) {
                // Blank text is tested before the scanned flag, so a blank code never sets scanned
                // and scanning goes on. invalid is never cleared in this code, so once shown the
                // notice stays.
                QrCameraPreview(onDecoded = { text ->
                    if (text.isBlank()) {
                        invalid = true
                    } else if (!scanned) {
                        // Set before onScanned runs, so any text that arrives later, including
                        // callbacks already queued, is ignored.
                        scanned = true
                        onScanned(text)
                    }
                })
                // Drawn after the preview in the same Box, so the card overlays the bottom of the
                // camera image.
                if (invalid) {
                    Card(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(16.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(
                                stringResource(R.string.qrscan_invalid),
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.error
                            )
                            Text(
                                stringResource(R.string.qrscan_invalid_fallback),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            } else {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(
                        stringResource(R.string.qrscan_permission_required),
                        textAlign = TextAlign.Center
                    )
                    // Shows the system permission dialog. A grant updates cameraPermission.status,
                    // which swaps this column for the preview.
                    Button(onClick = { cameraPermission.launchPermissionRequest() }) {
                        Text(stringResource(R.string.qrscan_grant_permission))
                    }
                }
            }
        }
    }
}

/**
 * Camera preview bound to the screen's lifecycle. Each frame's luminance plane goes to ZXing on a
 * background thread; a decoded text is handed to onDecoded on the main thread.
 */
@Composable
private fun QrCameraPreview(onDecoded: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer is built once inside remember, so it reads onDecoded through this updated state
    // to always call the latest lambda.
    val currentOnDecoded by rememberUpdatedState(onDecoded)
    // A single thread means frames are analysed one at a time and in order, off the main thread.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // Built once, so the analyzer, the controller and the lifecycle binding all refer to the same
    // instance.
    val controller = remember {
        // Decoded text is posted back through the main executor because the callback changes
        // Compose state.
        val mainExecutor = ContextCompat.getMainExecutor(context)
        LifecycleCameraController(context).apply {
            // Image analysis is the use case switched on here; nothing is captured or recorded.
            setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
            setImageAnalysisAnalyzer(analysisExecutor, ImageAnalysis.Analyzer { image ->
                image.use {
                    // planes[0] is the Y (luminance) plane of the frame, which is all ZXing needs
                    // for a greyscale QR search.
                    val plane = it.planes[0]
                    // Copies the plane's remaining bytes out of the buffer into an array ZXing can
                    // read.
                    val luminance = ByteArray(plane.buffer.remaining()).also { bytes -> plane.buffer.get(bytes) }
                    // rowStride is the data width because rows can be padded past the image width.
                    // For example, with width 640 and rowStride 704, each row holds 704 bytes, and
                    // the crop of 0,0,width,height keeps the first 640 of each row.
                    val source = PlanarYUVLuminanceSource(
                        luminance, plane.rowStride, it.height, 0, 0, it.width, it.height, false
                    )
                    // image.use closes the frame after each pass. CameraX does not deliver the
                    // next frame until the current one is closed.
                    try {
                        // NotFoundException, ChecksumException and FormatException all extend
                        // ReaderException, so a frame with no code or a damaged one just falls
                        // through.
                        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
                        // Frames keep being decoded after a hit, so several texts can be posted.
                        // The caller's scanned flag drops all but the first.
                        mainExecutor.execute { currentOnDecoded(text) }
                    } catch (_: ReaderException) {
                        // No readable QR code in this frame; the next one is tried.
                    }
                }
            })
        }
    }
    // Keyed on the lifecycle owner, so the camera is bound for as long as the preview is composed
    // and unbound when it leaves.
    DisposableEffect(lifecycleOwner) {
        controller.bindToLifecycle(lifecycleOwner)
        onDispose { controller.unbind() }
    }
    DisposableEffect(Unit) {
        // shutdown stops new tasks, and an analysis already running may still finish.
        onDispose { analysisExecutor.shutdown() }
    }
    // The factory runs once and attaches the shared controller, which feeds the preview.
    AndroidView(
        factory = { PreviewView(it).apply { this.controller = controller } },
        modifier = Modifier.fillMaxSize()
    )
}
