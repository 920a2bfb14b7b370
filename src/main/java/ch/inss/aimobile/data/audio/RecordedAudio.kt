package ch.inss.aimobile.data.audio

/**
 * A finished recording held in memory: the file name it was recorded under and its bytes.
 */
class RecordedAudio(val filename: String, val data: ByteArray)
