package ch.inss.aimobile.ui.screen.image

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ch.inss.aimobile.data.audio.VoiceInputState
import ch.inss.aimobile.data.model.ImageHistoryItem
import ch.inss.aimobile.data.model.TemplateInfo
import ch.inss.aimobile.data.repository.ReconnectState
import java.io.File

// Small state readers and writers that unwrap the Compose state used by ImageScreen,
// plus its page callbacks and a recomposition helper.

fun readIsGenerating(isGenerating: State<Boolean>): Boolean = isGenerating.value

/**
 * Reading value during composition subscribes the calling composable, so it recomposes when the
 * state changes.
 */
private fun readGenerationStatus(generationStatus: State<String>): String = generationStatus.value

private fun readCurrentImageFile(currentImageFile: State<File?>): File? = currentImageFile.value

fun readImageHistory(imageHistory: State<List<ImageHistoryItem>>): List<ImageHistoryItem> = imageHistory.value

private fun readError(error: State<String?>): String? = error.value

private fun readShowTimeoutPrompt(showTimeoutPrompt: State<Boolean>): Boolean = showTimeoutPrompt.value

private fun readSelectedImageIndex(selectedImageIndex: State<Int?>): Int? = selectedImageIndex.value

private fun readDisplayedHistoryIndex(displayedHistoryIndex: State<Int?>): Int? = displayedHistoryIndex.value

private fun readIsLoadingHistory(isLoadingHistory: State<Boolean>): Boolean = isLoadingHistory.value

private fun readImageSavePath(imageSavePath: State<String>): String = imageSavePath.value

private fun readTemplates(templates: State<List<TemplateInfo>>): List<TemplateInfo> = templates.value

private fun readIsLoadingTemplates(isLoadingTemplates: State<Boolean>): Boolean = isLoadingTemplates.value

private fun readTemplateLoadFailed(templateLoadFailed: State<Boolean>): Boolean = templateLoadFailed.value

private fun readSelectedTemplate(selectedTemplate: State<String?>): String? = selectedTemplate.value

private fun readSeed(seed: State<Long?>): Long? = seed.value

private fun readSteps(steps: State<Int?>): Int? = steps.value

private fun readWidth(width: State<Int?>): Int? = width.value

private fun readHeight(height: State<Int?>): Int? = height.value

/**
 * Maps a promptId to a pair whose second value is the saved flag that onToggleKeepPage flips.
 */
private fun readImageRecords(
    imageRecords: State<Map<String, Pair<String, Boolean>>>
): Map<String, Pair<String, Boolean>> = imageRecords.value

private fun readKeepLoading(keepLoading: State<Boolean>): Boolean = keepLoading.value

fun readAudioState(audioState: State<VoiceInputState>): VoiceInputState = audioState.value

fun readTranscriptionLanguage(transcriptionLanguage: State<String>): String = transcriptionLanguage.value

private fun readTranscriptionTranslate(transcriptionTranslate: State<Boolean>): Boolean = transcriptionTranslate.value

fun readAudioMode(audioMode: State<Boolean>): Boolean = audioMode.value

fun readAutoSubmitDelay(autoSubmitDelay: State<Float>): Float = autoSubmitDelay.value

private fun readReconnectState(reconnectState: State<ReconnectState>): ReconnectState = reconnectState.value

private fun readSelectionMode(selectionMode: State<Boolean>): Boolean = selectionMode.value

private fun readSelectedIndices(selectedIndices: State<Set<Int>>): Set<Int> = selectedIndices.value

fun readShowAudioSettings(showAudioSettings: MutableState<Boolean>): Boolean = showAudioSettings.value

/**
 * Setting value on a MutableState tells Compose to recompose every composable that read it.
 */
private fun writeShowAudioSettings(showAudioSettings: MutableState<Boolean>, value: Boolean) {
    showAudioSettings.value = value
}

private fun readAutoSubmitCountdown(autoSubmitCountdown: MutableState<Float?>): Float? = autoSubmitCountdown.value

private fun writeAutoSubmitCountdown(autoSubmitCountdown: MutableState<Float?>, value: Float?) {
    autoSubmitCountdown.value = value
}

private fun readPrevAudioState(prevAudioState: MutableState<VoiceInputState?>): VoiceInputState? = prevAudioState.value

private fun writePrevAudioState(prevAudioState: MutableState<VoiceInputState?>, value: VoiceInputState?) {
    prevAudioState.value = value
}

private fun readPrevIsGenerating(prevIsGenerating: MutableState<Boolean>): Boolean = prevIsGenerating.value

private fun writePrevIsGenerating(prevIsGenerating: MutableState<Boolean>, value: Boolean) {
    prevIsGenerating.value = value
}

fun readPrompt(prompt: MutableState<String>): String = prompt.value

fun writePrompt(prompt: MutableState<String>, value: String) {
    prompt.value = value
}

private fun readWidthStr(widthStr: MutableState<String>): String = widthStr.value

private fun writeWidthStr(widthStr: MutableState<String>, value: String) {
    widthStr.value = value
}

private fun readHeightStr(heightStr: MutableState<String>): String = heightStr.value

private fun writeHeightStr(heightStr: MutableState<String>, value: String) {
    heightStr.value = value
}

private fun readStepsStr(stepsStr: MutableState<String>): String = stepsStr.value

private fun writeStepsStr(stepsStr: MutableState<String>, value: String) {
    stepsStr.value = value
}

private fun readSeedStr(seedStr: MutableState<String>): String = seedStr.value

private fun writeSeedStr(seedStr: MutableState<String>, value: String) {
    seedStr.value = value
}

// Deletes the history entry shown on the given page, falling back to idx when the page is unknown.
private fun onDeletePage(
    viewModel: ImageViewModel,
    viewableImages: List<Pair<Int, *>>,
    idx: Int,
    pageIndex: Int
) {
    // A page index outside viewableImages falls back to idx, so a delete always goes to the view
    // model. The first value of each pair is the position in the image history, not the page
    // number.
    val (actualIdx, _) = viewableImages.getOrNull(pageIndex) ?: (idx to null)
    viewModel.deleteImage(actualIdx)
}

// Toggles the keep flag of the record that belongs to the image shown on the given page.
private fun onToggleKeepPage(
    viewableImages: List<Pair<Int, *>>,
    viewModel: ImageViewModel,
    imageHistory: State<List<ImageHistoryItem>>,
    imageRecords: State<Map<String, Pair<String, Boolean>>>,
    pageIndex: Int
) {
    // Any missing link ends the toggle without doing anything: a page outside viewableImages, a
    // history index past the list's end, an entry without a promptId, or no record for that
    // promptId.
    val (actualIdx, _) = viewableImages.getOrNull(pageIndex) ?: return
    // Records are looked up by the promptId of the history entry, not by page or history index.
    val promptId = readImageHistory(imageHistory).getOrNull(actualIdx)?.entry?.promptId ?: return
    val record = readImageRecords(imageRecords)[promptId] ?: return
    // The flag picks the opposite action. A saved record is unkept and an unsaved one is kept,
    // with the record's first value passed in either case.
    val (_, isSaved) = record
    if (isSaved) {
        viewModel.unkeepImage(record.first)
    } else {
        viewModel.keepImage(record.first)
    }
}

@Composable
private fun recomposeImageScreen(viewModel: ImageViewModel, onBack: () -> Unit) {
    ImageScreen(viewModel, onBack)
}
