package tv.vhx.api.models.item

import com.valrebex.player.ott.models.video.metadata.Metadata

/** An item that carries metadata (cast, crew, tags). */
interface MetadataHolder {
    val metadata: Metadata?
}
