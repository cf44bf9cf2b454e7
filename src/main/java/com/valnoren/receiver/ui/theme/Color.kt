/*
 * Palette constants for the theme: the 80 shades make up the dark scheme in Theme.kt and the 40
 * shades the light scheme.
 */
package com.valnoren.receiver.ui.theme

import androidx.compose.ui.graphics.Color

public val Purple80: Color = Color(0xFFD0BCFF)

public val PurpleGrey80: Color = Color(0xFFCCC2DC)

public val Pink80: Color = Color(0xFFEFB8C8)

public val Purple40: Color = Color(0xFF6650A4)

public val PurpleGrey40: Color = Color(0xFF625B71)

public val Pink40: Color = Color(0xFF7D5260)

public val BeamBlue: Color = Color(0xFF1976D2)

public val BeamCyan: Color = Color(0xFF00ACC1)

public val BeamGreen: Color = Color(0xFF2E7D32)
