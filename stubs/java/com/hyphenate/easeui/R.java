/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui;

/** The kit's resources; the app defines them (and overrides the layouts), so they are the app's ids. */
public final class R {
    public static final class string {
        public static final int attach_take_pic = com.peldevik.planB.R.string.attach_take_pic;
        public static final int attach_picture = com.peldevik.planB.R.string.attach_picture;
        public static final int attach_location = com.peldevik.planB.R.string.attach_location;
    }

    public static final class drawable {
        public static final int ease_chat_takepic_selector = com.peldevik.planB.R.drawable.ease_chat_takepic_selector;
        public static final int ease_chat_image_selector = com.peldevik.planB.R.drawable.ease_chat_image_selector;
        public static final int ease_chat_location_selector = com.peldevik.planB.R.drawable.ease_chat_location_selector;
    }

    public static final class id {
        public static final int extend_item_take_picture = com.peldevik.planB.R.id.extend_item_take_picture;
        public static final int extend_item_picture = com.peldevik.planB.R.id.extend_item_picture;
        public static final int extend_item_location = com.peldevik.planB.R.id.extend_item_location;
        public static final int extend_item_file = com.peldevik.planB.R.id.extend_item_file;
        public static final int ll_root = com.peldevik.planB.R.id.ll_root;
        public static final int srl_refresh = com.peldevik.planB.R.id.srl_refresh;
        public static final int list_conversation = com.peldevik.planB.R.id.list_conversation;
        public static final int layout_chat = com.peldevik.planB.R.id.layout_chat;
    }

    public static final class layout {
        public static final int ease_fragment_chat_list = com.peldevik.planB.R.layout.ease_fragment_chat_list;
        public static final int ease_fragment_conversations = com.peldevik.planB.R.layout.ease_fragment_conversations;
    }
}
