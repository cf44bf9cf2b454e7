/*
 * Solve outcome: a success flag plus optional solution text or error message.
 */
package com.valnoren.receiver.ai

data class AiSolveResult(
    val success: Boolean,
    val solutionText: String? = null,
    val errorMessage: String? = null
)
