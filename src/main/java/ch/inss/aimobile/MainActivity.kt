/*
 * The base class's onCreate injects the activity and prepares saved state first; the content then
 * becomes AppNavigation, driven by a remembered NavController, inside AIMobileTheme.
 */
package ch.inss.aimobile

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.navigation.compose.rememberNavController
import ch.inss.aimobile.navigation.AppNavigation
import ch.inss.aimobile.ui.theme.AIMobileTheme
import dagger.hilt.android.AndroidEntryPoint

/** The launcher activity: hosts the app's navigation in its theme. */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AIMobileTheme { AppNavigation(rememberNavController()) } }
    }
}
