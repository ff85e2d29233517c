package tv.vhx.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.item.ItemContext

/** The browse tab: the site's top-level collections (and items), one row each; tapping opens it. */
class HomeBrowseFragment : BaseFragment() {

    override val screen: Screen? = Screen.BROWSE

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = resources.getDimensionPixelSize(R.dimen.home_browse_row_padding)
        val list = LinearLayout(inflater.context).apply {
            id = R.id.home_browse_list
            orientation = LinearLayout.VERTICAL
        }
        BrandInteractor.siteApiClient.browse(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { list.addView(TextView(list.context).apply { setText(R.string.home_browse_load_error_text) }) },
                onSuccess = { page ->
                    page.items.forEach { item ->
                        list.addView(TextView(list.context).apply {
                            text = item.title
                            textSize = 18f
                            setPadding(padding, padding, padding, padding)
                            setOnClickListener {
                                homeActivity?.navigateTo(ItemRouter(Screen.BROWSE).getTargetFor(ItemContext(item)))
                            }
                        })
                    }
                }
            )
            .addTo(disposables)
        return ScrollView(inflater.context).apply { addView(list) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }
}
