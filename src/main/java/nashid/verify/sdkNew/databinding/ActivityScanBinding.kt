/*
 * Binds the scan layout's retry button and progress bar once, when the layout is inflated; the
 * screen then reads them through this object.
 */
package nashid.verify.sdkNew.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import nashid.verify.sdkNew.R

/** The views of layout/activity_scan that the card-scan screen uses. */
class ActivityScanBinding(val root: View) {
    /**
     * The !! throws at construction when the layout lacks a view with this id.
     */
    val retryButton: Button = root.findViewById(R.id.retryButton)!!
    val progressView: ProgressBar = root.findViewById(R.id.progressView)!!

    companion object {
        /**
         * Inflated with no parent, so the root gets its layout parameters only when setContentView
         * attaches it.
         */
        fun inflate(inflater: LayoutInflater) = ActivityScanBinding(inflater.inflate(R.layout.activity_scan, null))
    }
}
