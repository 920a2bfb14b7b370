package ch.inss.aimobile.ui.components

/**
 * The languages Whisper transcribes, as (code, name) pairs: the code is stored and sent, the name
 * is shown. An empty code (auto-detect) is not in the list.
 */
val WHISPER_LANGUAGES: List<Pair<String, String>> = listOf(
    "en" to "English", "zh" to "Chinese", "de" to "German", "es" to "Spanish", "ru" to "Russian",
    "ko" to "Korean", "fr" to "French", "ja" to "Japanese", "pt" to "Portuguese", "tr" to "Turkish",
    "pl" to "Polish", "ca" to "Catalan", "nl" to "Dutch", "ar" to "Arabic", "sv" to "Swedish",
    "it" to "Italian", "id" to "Indonesian", "hi" to "Hindi", "fi" to "Finnish", "vi" to "Vietnamese",
    "he" to "Hebrew", "uk" to "Ukrainian", "el" to "Greek", "ms" to "Malay", "cs" to "Czech",
    "ro" to "Romanian", "da" to "Danish", "hu" to "Hungarian", "ta" to "Tamil", "no" to "Norwegian",
    "th" to "Thai", "ur" to "Urdu", "hr" to "Croatian", "bg" to "Bulgarian", "lt" to "Lithuanian",
    "la" to "Latin", "mi" to "Maori", "ml" to "Malayalam", "cy" to "Welsh", "sk" to "Slovak",
    "te" to "Telugu", "fa" to "Persian", "lv" to "Latvian", "bn" to "Bengali", "sr" to "Serbian",
    "az" to "Azerbaijani", "sl" to "Slovenian", "kn" to "Kannada", "et" to "Estonian", "mk" to "Macedonian",
    "br" to "Breton", "eu" to "Basque", "is" to "Icelandic", "hy" to "Armenian", "ne" to "Nepali",
    "mn" to "Mongolian", "bs" to "Bosnian", "kk" to "Kazakh", "sq" to "Albanian", "sw" to "Swahili",
    "gl" to "Galician", "mr" to "Marathi", "pa" to "Punjabi", "si" to "Sinhala", "km" to "Khmer",
    "sn" to "Shona", "yo" to "Yoruba", "so" to "Somali", "af" to "Afrikaans", "oc" to "Occitan",
    "ka" to "Georgian", "be" to "Belarusian", "tg" to "Tajik", "sd" to "Sindhi", "gu" to "Gujarati",
    "am" to "Amharic", "yi" to "Yiddish", "lo" to "Lao", "uz" to "Uzbek", "fo" to "Faroese",
    "ht" to "Haitian Creole", "ps" to "Pashto", "tk" to "Turkmen", "nn" to "Nynorsk", "mt" to "Maltese",
    "sa" to "Sanskrit", "lb" to "Luxembourgish", "my" to "Myanmar", "bo" to "Tibetan", "tl" to "Tagalog",
    "mg" to "Malagasy", "as" to "Assamese", "tt" to "Tatar", "haw" to "Hawaiian", "ln" to "Lingala",
    "ha" to "Hausa", "ba" to "Bashkir", "jw" to "Javanese", "su" to "Sundanese", "yue" to "Cantonese",
)
