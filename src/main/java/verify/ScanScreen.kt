/*
 * Draws the first screen of the scan flow: a padded text that starts the card-scan activity when
 * tapped.
 */
package verify

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * The start of the scan flow: one button that opens the card-scan screen.
 */
@Composable
fun ScanScreen(navController: NavHostController, scanViewModel: ScanViewModel) {
    // The composition's context is used to start the activity.
    val context = LocalContext.current
    BasicText(
        "Scan document",
        Modifier
            .padding(16.dp)
            .clickable { context.startActivity(Intent(context, app.cardreader.ScanScreen::class.java)) }
    )
}
