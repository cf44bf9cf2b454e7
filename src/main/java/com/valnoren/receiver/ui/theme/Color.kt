package com.valnoren.receiver.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each Long packs alpha, red, green and blue as 0xAARRGGBB.
 */
public val Purple80: Color = Color(4291869951L)

public val PurpleGrey80: Color = Color(4291609308L)

public val Pink80: Color = Color(4293900488L)

public val Purple40: Color = Color(4284895396L)

public val PurpleGrey40: Color = Color(4284636017L)

public val Pink40: Color = Color(4286403168L)

/**
 * These three colors are not used by either fallback color scheme.
 */
public val BeamBlue: Color = Color(4279858898L)

public val BeamCyan: Color = Color(4278234305L)

public val BeamGreen: Color = Color(4281236786L)
