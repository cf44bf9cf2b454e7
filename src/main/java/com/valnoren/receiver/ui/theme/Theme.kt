/*
 * Chooses a Material 3 color scheme from the dark-mode flag and dynamic-color support, then wraps
 * the content in MaterialTheme with the app's Typography.
 */
package com.valnoren.receiver.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme: ColorScheme = darkColorScheme(primary = Purple80, secondary = PurpleGrey80, tertiary = Pink80)

private val LightColorScheme: ColorScheme = lightColorScheme(primary = Purple40, secondary = PurpleGrey40, tertiary = Pink40)

@Composable
public fun ValnoRenTheme(darkTheme: Boolean = isSystemInDarkTheme(), dynamicColor: Boolean = true, content: @Composable () -> Unit) {
   // Wallpaper-based dynamic colors need Android 12 (API S). On older devices, or when
   // dynamicColor is false, the static schemes are used; for example, dark mode on API 30 gets
   // DarkColorScheme.
   val colorScheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // The dynamic scheme builders need a Context, which is read from the current composition.
      val context = LocalContext.current
      if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
   } else {
      if (darkTheme) DarkColorScheme else LightColorScheme
   }
   MaterialTheme(colorScheme = colorScheme, typography = Typography, content = content)
}
