/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.domain;

import com.hyphenate.easeui.utils.HanziToPinyin;

public class EaseUser {
    private final String username;
    private String nickname;

    public EaseUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname == null || nickname.isEmpty() ? username : nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /** The upper-case first letter of the nickname's pinyin, "#" when it is no letter. */
    public String getInitialLetter() {
        String pinyin = HanziToPinyin.getPinyin(getNickname()).toUpperCase();
        return !pinyin.isEmpty() && Character.isLetter(pinyin.charAt(0)) ? pinyin.substring(0, 1) : "#";
    }
}
