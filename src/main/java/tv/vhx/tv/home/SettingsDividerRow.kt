package tv.vhx.tv.home

import androidx.leanback.widget.DividerRow

/**
 * A line in the sidebar above Settings. Not rendered as a row view, so it has no page.
 */
class SettingsDividerRow : DividerRow()
