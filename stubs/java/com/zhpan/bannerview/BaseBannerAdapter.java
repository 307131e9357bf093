/* Stand-in for BannerViewPager's com.zhpan.bannerview.BaseBannerAdapter (not served): pages from a list of data. */
package com.zhpan.bannerview;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBannerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> {
    protected final List<T> mList = new ArrayList<>();

    @Override
    public BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder<>(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<T> holder, int position) {
        bindData(holder, mList.get(position), position, mList.size());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    protected abstract void bindData(BaseViewHolder<T> holder, T data, int position, int pageSize);

    public abstract int getLayoutId(int viewType);
}
