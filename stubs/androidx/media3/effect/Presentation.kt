// Stand-in replacement for media3's Presentation, handing on to JCodec: it only carries the short
// side that the JCodec export behind androidx.media3.transformer.Transformer scales frames to.
package androidx.media3.effect

import androidx.media3.common.Effect

class Presentation private constructor(val shortSide: Int) : Effect {
  companion object {
    @JvmStatic fun createForShortSide(shortSide: Int) = Presentation(shortSide)
  }
}
