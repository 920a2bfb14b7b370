/*
 * Names a template, with a summary and optional default values by key.
 */
package ch.inss.aimobile.data.model

data class TemplateInfo(
    val name: String,
    val summary: String,
    val defaultValues: Map<String, Any> = emptyMap(),
)
