/*
 * Keeps the theme colours in one process-wide object, which NetworkColorUtils reads each time it
 * paints. Views styled before updateColorsFromTheme keep the old colours until they are styled
 * again.
 */
package com.vallelix.util

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Menu
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.vallelix.module.data.model.api.response.ThemeResponse

/** The colours of the selected network's theme, kept for every screen. */
object NetworkColors {
    /**
     * Lets Java callers reach the object as NetworkColors.getInstance().
     */
    @JvmStatic
    fun getInstance() = this

    var primaryColor = Color.parseColor("#1E4D7A")
        private set
    var textColor = Color.WHITE
        private set

    /**
     * A null theme keeps both colours. Color.parseColor throws IllegalArgumentException for a
     * string it cannot read.
     */
    fun updateColorsFromTheme(theme: ThemeResponse?) {
        theme ?: return
        primaryColor = Color.parseColor(theme.primaryColor)
        textColor = Color.parseColor(theme.textColor)
    }
}

object NetworkColorUtils {
    fun setDefaultProgressBarColor(progressBar: ProgressBar) {
        progressBar.indeterminateTintList = ColorStateList.valueOf(NetworkColors.primaryColor)
    }

    fun setMenuIconsTint(menu: Menu) {
        // mutate() keeps the tint off other drawables that share the icon's state. Items without
        // an icon are skipped.
        for (i in 0 until menu.size()) menu.getItem(i).icon?.mutate()?.setTint(NetworkColors.textColor)
    }

    fun updateToolbarAndStatusBarColors(activity: Activity, toolbar: Toolbar) {
        toolbar.setBackgroundColor(NetworkColors.primaryColor)
        toolbar.setTitleTextColor(NetworkColors.textColor)
        activity.window.statusBarColor = NetworkColors.primaryColor
    }
}
