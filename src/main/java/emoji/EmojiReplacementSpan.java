package emoji;

import android.text.style.ReplacementSpan;

/** A span that draws an emoji in place of its text; deleted only as a whole. */
public abstract class EmojiReplacementSpan extends ReplacementSpan {
}
