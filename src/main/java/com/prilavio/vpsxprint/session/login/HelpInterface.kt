/*
 * A screen implements helpTapped to receive the View of its help button when the user taps it.
 */
package com.prilavio.vpsxprint.session.login

import android.view.View

/**
 * A screen with a help button (layout onClick "helpTapped") that explains its controls with
 * HelpTags.
 */
interface HelpInterface {
    fun helpTapped(view: View)
}
