package tv.vhx.tv.presenter

import androidx.leanback.widget.RowHeaderPresenter

/**
 * A row header that stays fully opaque whether its row is selected or not.
 */
class NoAlphaRowHeaderPresenter private constructor() : RowHeaderPresenter() {

    override fun onSelectLevelChanged(holder: ViewHolder) {
        holder.view.alpha = 1f
    }

    companion object {
        private val sharedInstance by lazy { NoAlphaRowHeaderPresenter() }

        fun getInstance(): NoAlphaRowHeaderPresenter = sharedInstance
    }
}
