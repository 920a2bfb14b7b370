/*
 * Lists the seven statuses a task can have, as enum constants.
 */
package ch.inss.aimobile.data.model

/**
 * The statuses of [AgentTask.status], by the same names.
 */
enum class AgentTaskStatus {
    PENDING, QUEUED, WAITING, IN_PROGRESS, COMPLETED, FAILED, CANCELLED
}
