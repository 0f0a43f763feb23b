// TEMPORARY API skeleton so the rest of the tree compiles until the JCodec replacement lands. Delete me.
package androidx.media3.effect
class Presentation private constructor(val shortSide: Int) { companion object { @JvmStatic fun createForShortSide(s: Int) = Presentation(s) } }
