/*
 * Robolectric tests for the card-scan screen's two exits. The first lets the retry countdowns run
 * out and expects the OCR retry limit to hand over to SkipNfcLiveNessActivity. The second posts
 * AllArtifactsReady and expects the same hand-over only after the end animation. Both read the
 * next started activity from the shadow, and both wait on state changes with idleUntil.
 */
package app.cardreader

import android.view.View
import nashid.verify.sdk.model.ScanDocumentResult
import nashid.verify.sdk.ui.SkipNfcLiveNessActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.AppContainer
import session.idleUntil
import session.resetSession

@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    @Before
    fun reset() = resetSession()

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each check consumes one
     * start.
     */
    private fun startedActivity(screen: ScanScreen) = shadowOf(screen).nextStartedActivity?.component?.className

    @Test
    fun countdownShowsRetriesLeftThenLimitGoesOnToLiveness() {
        val screen = Robolectric.buildActivity(ScanScreen::class.java).setup().get()
        idleUntil { screen.attempts == 2 }
        // After one countdown the test expects the retry button to show two attempts remaining,
        // with no new screen started yet.
        assertEquals("Retry (2 remaining)", screen.binding.retryButton.text.toString())
        assertNull(startedActivity(screen))
        idleUntil { AppContainer.livenessState.container().ocrMaxRetriesReached }
        assertEquals(View.INVISIBLE, screen.binding.progressView.visibility)
        // Once the limit is reached, the test expects the progress view hidden, attempts back at 1
        // and scanFinished set.
        assertEquals(1, screen.attempts)
        assertTrue(AppContainer.livenessState.state().scanFinished)
        assertEquals(SkipNfcLiveNessActivity::class.java.name, startedActivity(screen))
    }

    @Test
    fun allArtifactsReadyEndsTheScanAfterItsAnimation() {
        val screen = Robolectric.buildActivity(ScanScreen::class.java).setup().get()
        screen.viewModel.value.scanResults.value = ScanDocumentResult.AllArtifactsReady
        // No start happens right away, because the 300 ms fade is still running.
        assertNull(startedActivity(screen))
        // loading becomes false in onScanComplete just before it starts the liveness screen, so
        // this waits for the animation's end.
        idleUntil { screen.viewModel.value.state.loading.value == false }
        assertEquals(SkipNfcLiveNessActivity::class.java.name, startedActivity(screen))
        // Ending through AllArtifactsReady must not mark the OCR retry limit as reached.
        assertTrue(!AppContainer.livenessState.container().ocrMaxRetriesReached)
    }
}
