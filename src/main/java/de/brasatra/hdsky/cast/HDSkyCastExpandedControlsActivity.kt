/*
 * An expanded controller screen that takes all its behavior from the Cast framework's
 * ExpandedControllerActivity.
 */
package de.brasatra.hdsky.cast

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity

class HDSkyCastExpandedControlsActivity : ExpandedControllerActivity()
