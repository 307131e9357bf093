/*
 * Pairs a pinyin key with the friends grouped under it.
 */
package com.peldevik.planB.ui.letter.friend

import com.peldevik.planB.web.http.ImFriend

data class PinyinFriend(var pinyin: String, var friends: List<ImFriend>)
