/*
 * Lets the user pick an international dialing code from a bundled JSON asset and returns it to the
 * calling screen as an activity result. The activity hosts a list fragment that parses
 * area_code.json into parcelable AreaCode items and hands them to an adapter. A row tap travels
 * from the adapter's click listener, through the fragment's listener, to the hosting activity. The
 * activity then puts the item under "area_code" and finishes with RESULT_OK. The fragment requires
 * its host context to implement OnAreaCodeSelectListener.
 */
package com.peldevik.planB.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.AbsListFragment
import com.peldevik.planB.ui.MyListAdapter
import com.scwang.smart.refresh.layout.api.RefreshLayout

import java.io.BufferedReader
import java.io.InputStreamReader

import org.json.JSONObject

class AreaCodeSelectActivity : AbsBaseActivity(), OnAreaCodeSelectListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("国际区号")
        // On re-creation the fragment manager has restored the list.
        if (savedInstanceState != null) return
        supportFragmentManager.beginTransaction()
            .add(R.id.fl_content, AreaCodeSelectFragment()).commit()
    }

    /**
     * Callers read the choice back as a Parcelable extra named "area_code"; leaving with back
     * never calls setResult, so the caller gets Android's default RESULT_CANCELED.
     */
    override fun onAreaCodeSelect(areaCode: AreaCode) {
        val intent = Intent()
        intent.putExtra("area_code", areaCode)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun getLayoutId() = R.layout.activity_list

    data class AreaCode(
        val area: String,
        val code: String
    ) : Parcelable {

        /**
         * Reads the fields in the order writeToParcel writes them; a null read falls back to "" so
         * both properties stay non-null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: ""
        )

        /**
         * Must keep this order, area then code, to match the Parcel constructor.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(area)
            parcel.writeString(code)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Named CREATOR because Android's Parcelable machinery looks up a static field of that
         * name to rebuild instances.
         */
        companion object CREATOR : Parcelable.Creator<AreaCode> {
            override fun createFromParcel(parcel: Parcel): AreaCode {
                return AreaCode(parcel)
            }

            override fun newArray(size: Int): Array<AreaCode?> {
                return arrayOfNulls(size)
            }
        }
    }

    class AreaCodeSelectFragment : AbsListFragment<AreaCode, AreaCodeSelectAdapter.ViewHolder>() {

        private var onAreaCodeSelectListener: OnAreaCodeSelectListener? = null
        private val codeAreas = mutableListOf<AreaCode>()

        override fun onAttach(context: Context) {
            super.onAttach(context)
            // The cast throws ClassCastException if the hosting context does not implement the
            // listener.
            onAreaCodeSelectListener = context as OnAreaCodeSelectListener
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // All data comes from a local asset, so refresh and load-more are switched off and the
            // empty view is hidden.
            refreshLayout?.setEnableRefresh(false)
            refreshLayout?.setEnableLoadMore(false)
            contentEmptyView?.visibility = View.GONE
            // Parsing must fill codeAreas before setItems hands the list to the adapter.
            initAreaCode()
            setItems(codeAreas)
            notifyDataSetChanged()

            setOnItemClickListener(object : MyListAdapter.OnItemClickListener<AreaCode> {
                override fun onItemClick(item: AreaCode) {
                    onAreaCodeSelectListener?.onAreaCodeSelect(item)
                }
            })
        }

        /**
         * Joins all asset lines without separators, then reads the "list" array of the top-level
         * object. Each element's "city" becomes area and its "code" becomes code; for example
         * {"list":[{"city":"A","code":"+1"}]} yields one AreaCode("A", "+1"). A missing "list"
         * gives size 0 and adds nothing, and a non-object element adds AreaCode("", "").
         */
        private fun initAreaCode() {
            val str = StringBuilder()
            val inputStream = resources.assets.open("area_code.json")
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            bufferedReader.readLines().forEach {
                str.append(it)
            }
            val jsonObject = JSONObject(str.toString())
            val jsonArray = jsonObject.optJSONArray("list")
            val size = jsonArray?.length() ?: 0
            repeat(size) {
                val subJson = jsonArray?.optJSONObject(it)
                val area = subJson?.getString("city") ?: ""
                val code = subJson?.getString("code") ?: ""
                codeAreas.add(AreaCode(area, code))
            }
            // Closing the InputStreamReader also closes the asset stream it wraps.
            inputStreamReader.close()
        }

        override fun getMyAdapter(): MyListAdapter<AreaCode, AreaCodeSelectAdapter.ViewHolder> = AreaCodeSelectAdapter()
        /**
         * Left empty because onViewCreated disables refresh.
         */
        override fun onRefresh(refreshLayout: RefreshLayout) {

        }

        /**
         * Left empty because onViewCreated disables load-more.
         */
        override fun onLoadMore(refreshLayout: RefreshLayout) {

        }
    }

    class AreaCodeSelectAdapter : MyListAdapter<AreaCode, AreaCodeSelectAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_area_code_select, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The item is captured per bind so the click reports the row's current item; with a
            // null list, both texts are cleared and taps do nothing.
            val item = items?.get(position)
            holder.mItemView.setOnClickListener {
                if (item != null) {
                    itemClickListener?.onItemClick(item)
                }
            }
            holder.areaTextView.text = item?.area
            holder.codeTextView.text = item?.code
        }

        inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
            val mItemView: View = mView
            val areaTextView: TextView = mView.findViewById(R.id.tv_area)
            val codeTextView: TextView = mView.findViewById(R.id.tv_code)
        }
    }

}
