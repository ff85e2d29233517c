package tv.vhx.api.analytics.bigpicture

import tv.vhx.ui.item.ContextParent

/** A section of the library or of the search results. */
enum class VxSection(val value: String) {
    Video("video"), Collection("collection")
}

/** The kind of collection an item was found in. */
enum class VxCollectionType(val value: String) {
    Category("category"), Season("season"), Product("product"), Other("other");

    companion object {
        fun from(parent: ContextParent): VxCollectionType = when (parent) {
            is ContextParent.Collection.Category -> Category
            is ContextParent.Collection.Season -> Season
            is ContextParent.Product -> Product
            else -> Other
        }
    }
}

enum class VxPlanDuration(val value: String) {
    Monthly("monthly"), Annual("annual")
}

enum class VxProductType(val value: String) {
    Subscription("subscription"), Transactional("transactional")
}
