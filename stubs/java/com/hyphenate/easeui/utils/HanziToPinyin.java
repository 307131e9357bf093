/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.utils;

import android.icu.text.Transliterator;

/** Pinyin of Chinese text by the platform's ICU transliterator ("张三" gives "zhangsan"); other letters stay. */
public class HanziToPinyin {
    private static Transliterator transliterator;

    public static synchronized String getPinyin(String input) {
        if (transliterator == null) transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        return transliterator.transliterate(input).replace(" ", "");
    }
}
