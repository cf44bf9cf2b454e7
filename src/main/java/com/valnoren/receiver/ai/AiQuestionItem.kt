/*
 * Holds an image question, its solving flag, and optional solution markdown or error message.
 */
package com.valnoren.receiver.ai

import java.io.Serializable
import java.util.UUID

/**
 * Unless given, id defaults to a random UUID and timestamp to the creation time in epoch
 * milliseconds.
 */
data class AiQuestionItem(
    val id: String = UUID.randomUUID().toString(),
    val imagePath: String,
    val fileName: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isSolving: Boolean = false,
    val solutionMarkdown: String? = null,
    val errorMessage: String? = null
) : Serializable
