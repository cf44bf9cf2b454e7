/*
 * Starts a view intent for a fixed API-key web page from the given context; if no activity can
 * handle it, startActivity throws.
 */
package com.valnoren.receiver.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenApiKeyPageAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://aistudio.google.com/app/apikey")
            )
        )
    }
}
