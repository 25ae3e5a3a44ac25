/*
 * Serves as a composable navigation destination. Each invocation declares a lazily built
 * ScanViewModel, made by ScanViewModelInitializer from the screen, and renders ScanScreen with the
 * nav controller and that view model.
 */
package app.liveness

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import nashid.verify.sdk.ui.MainScreen
import verify.ScanScreen
import verify.ScanViewModel

class MainNavComposable(
    private val screen: MainScreen,
    private val navController: NavHostController
) : @Composable ((AnimatedContentScope, NavBackStackEntry) -> Unit) {

    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val scanViewModel: ScanViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ScanViewModelInitializer(screen))
        ScanScreen(navController, scanViewModel)
    }
}
