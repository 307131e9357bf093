/* Stand-in for EaseIMKit (io.hyphenate:ease-im-kit), the Easemob UI kit, which needs the native IM SDK: called members only, plain working views. */
package com.hyphenate.easeui.modules.contact;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.hyphenate.easeui.interfaces.OnItemClickListener;

public class EaseContactListFragment extends Fragment implements OnItemClickListener {
    protected Activity mContext;
    protected EaseContactLayout contactLayout;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contactLayout = new EaseContactLayout(inflater.getContext(), this);
        return contactLayout;
    }

    @Override
    public void onItemClick(View view, int position) {
    }
}
