/*
 * A countdown with one-second ticks that does nothing on each tick. When it finishes, it relabels
 * the retry button with the attempts left and refreshes the screen. Once attempts reach
 * maxAttempts, it cancels the screen's timer and marks the shared liveness state as finished and
 * ready to retry. It then resets attempts to 1 and calls onRetry.
 */
package app.cardreader

import android.os.CountDownTimer
import android.view.View
import session.AppContainer
import nashid.verify.sdkNew.R

class RetryCountdownTimer(
    private val screen: ScanScreen,
    millisInFuture: Long
) : CountDownTimer(millisInFuture, 1000L) {
    // 每秒执行一次
    override fun onTick(millisUntilFinished: Long) {
    }

    // 倒计时完成，执行操作
    override fun onFinish() {
        // The label is built before refreshState runs. For example, with maxAttempts 3 and
        // attempts 1, it shows 2 remaining.
        screen.binding.retryButton.text =
            "${screen.context.getString(R.string.btn_retry)} (${screen.maxAttempts - screen.attempts} ${screen.context.getString(R.string.nfc_retry_remaining)})"
        // Both branches run the same steps and differ only in the order the flags are set, so a
        // change to one branch must be made in the other too.
        if (screen.viewModel.value.state.loading.value == true) {// 如果还在加载中
            screen.refreshState()
            if (screen.attempts >= screen.maxAttempts) {
                screen.retryTimer?.cancel()

                // 标记扫描结束并重置尝试次数
                AppContainer.livenessState.state().apply {
                    scanFinished = true
                    // Attempts go back to 1, not 0, which matches the label's count of maxAttempts
                    // minus attempts.
                    screen.attempts = 1
                    screen.binding.progressView.visibility = View.INVISIBLE
                    retryEnabled = true
                    passportReady = true
                    captureDone = true
                }
                screen.viewModel.value.onRetry(screen.context)
                return
            }
        } else {
            screen.refreshState()
            if (screen.attempts >= screen.maxAttempts) {
                screen.retryTimer?.cancel()
                // 标记扫描结束并重置尝试次数
                AppContainer.livenessState.state().apply {
                    scanFinished = true
                    screen.attempts = 1
                    screen.binding.progressView.visibility = View.INVISIBLE
                    retryEnabled = true
                    captureDone = true
                    passportReady = true
                }
                screen.viewModel.value.onRetry(screen.context)
                return
            }
        }
    }

}
