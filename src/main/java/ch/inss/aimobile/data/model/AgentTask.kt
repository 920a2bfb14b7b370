/*
 * Models an agent task as an immutable record whose status is a plain string; the derived flags
 * compare that string with the listed constants, so a status outside them leaves every flag false.
 */
package ch.inss.aimobile.data.model

data class AgentTask(
    val id: String,
    val title: String,
    val inputText: String,
    val status: String,
    val answerText: String? = null,
    val summary: String? = null,
    val claimedBy: String? = null,
    val priority: Int = 0,
    val createdAt: String = "",
    val updatedAt: String = "",
    val clientTaskId: String? = null
) {
    companion object {
        const val STATUS_PENDING = "PENDING"
        const val STATUS_QUEUED = "QUEUED"
        const val STATUS_WAITING = "WAITING"
        const val STATUS_IN_PROGRESS = "IN_PROGRESS"
        const val STATUS_COMPLETED = "COMPLETED"
        const val STATUS_FAILED = "FAILED"
        const val STATUS_CANCELLED = "CANCELLED"
    }

    /**
     * COMPLETED, FAILED and CANCELLED count as terminal, while PENDING and IN_PROGRESS do not; the
     * comparison is case-sensitive, so "completed" is not terminal.
     */
    val isTerminal: Boolean get() = status == STATUS_COMPLETED || status == STATUS_FAILED || status == STATUS_CANCELLED
    val isWaiting: Boolean get() = status == STATUS_WAITING
    val isQueued: Boolean get() = status == STATUS_QUEUED
    val isPlaceholder: Boolean get() = isWaiting || isQueued

    /** Null for a status that [AgentTaskStatus] does not name. */
    val statusEnum: AgentTaskStatus? get() = AgentTaskStatus.entries.firstOrNull { it.name == status }
}
