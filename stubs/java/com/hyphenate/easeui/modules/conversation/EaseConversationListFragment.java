/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.modules.conversation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hyphenate.easeui.R;
import com.hyphenate.easeui.interfaces.OnItemClickListener;
import com.hyphenate.easeui.interfaces.OnPopupMenuItemClickListener;
import com.hyphenate.easeui.interfaces.OnPopupMenuPreShowListener;
import com.hyphenate.easeui.modules.conversation.interfaces.OnConversationChangeListener;
import com.hyphenate.easeui.modules.conversation.interfaces.OnConversationLoadListener;
import com.hyphenate.easeui.modules.conversation.model.EaseConversationInfo;

import java.util.List;

/** The conversation list screen (layout ease_fragment_conversations: ll_root, srl_refresh, the list). */
public class EaseConversationListFragment extends Fragment implements OnItemClickListener, OnPopupMenuItemClickListener,
        OnPopupMenuPreShowListener, OnConversationLoadListener, OnConversationChangeListener,
        SwipeRefreshLayout.OnRefreshListener {
    protected Activity mContext;
    protected LinearLayout llRoot;
    protected SwipeRefreshLayout srlRefresh;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ease_fragment_conversations, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(savedInstanceState);
        initListener();
        initData();
    }

    protected View findViewById(int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    protected void initView(Bundle savedInstanceState) {
        llRoot = (LinearLayout) findViewById(R.id.ll_root);
        srlRefresh = (SwipeRefreshLayout) findViewById(R.id.srl_refresh);
    }

    protected void initListener() {
        srlRefresh.setOnRefreshListener(this);
    }

    /**
     * Empty in this stub, unlike EaseIMKit's fragment, which loads the conversations into its list
     * at this step, so here nothing fills the list unless a subclass does.
     */
    protected void initData() {
    }

    @Override
    public void loadDataFinish(List<EaseConversationInfo> data) {
        if (srlRefresh != null) srlRefresh.setRefreshing(false);
    }

    @Override
    public void onItemClick(View view, int position) {
    }

    @Override
    public boolean onMenuItemClick(MenuItem item, int position) {
        return false;
    }

    @Override
    public void onMenuPreShow(PopupMenu menu, int position) {
    }

    @Override
    public void notifyAllChange() {
    }

    /**
     * Does nothing in this stub, where EaseIMKit's fragment reloads the conversations, so after a
     * pull the refresh spinner keeps turning until loadDataFinish turns it off.
     */
    @Override
    public void onRefresh() {
    }
}
