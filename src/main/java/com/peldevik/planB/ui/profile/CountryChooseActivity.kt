/*
 * Lets the user pick a country from a fixed list and saves the choice to their profile on the
 * server. The activity builds the list and passes it to a nested list fragment through its
 * arguments bundle as parcelable LocationModel objects. It also registers itself as the fragment's
 * click listener, so the adapter's row taps come back to onItemClick. The entry equal to "中国"
 * first opens AreaChooseActivity and waits for its result, while any other entry goes straight to
 * updateUserInfo. On a successful response the country and area are copied into UserManager.user,
 * RESULT_OK is set and the activity finishes.
 */
package com.peldevik.planB.ui.profile

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.AbsListFragment
import com.peldevik.planB.ui.MyListAdapter
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserModifyRequest
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.httpErrorToDesc
import com.scwang.smart.refresh.layout.api.RefreshLayout
import kotlinx.coroutines.launch

class CountryChooseActivity : AbsBaseActivity(), MyListAdapter.OnItemClickListener<CountryChooseActivity.LocationModel> {

    /**
     * Holds the last tapped country so onActivityResult can pair it with the returned area; null
     * until a row is tapped.
     */
    private var countryChoose: String? = null

    override fun getLayoutId() = R.layout.activity_country_choose

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("设置地区")
        val fragment = CountryChooseFragment()

        val locations = arrayListOf(
            LocationModel("中国"),
            LocationModel("日本"),
            LocationModel("韩国"),
            LocationModel("美国"),
            LocationModel("加拿大"),
            LocationModel("澳大利亚"),
            LocationModel("英国"),
            LocationModel("法国"),
            LocationModel("德国"),
            LocationModel("意大利"),
            LocationModel("西班牙"),
        )

        val bundle = Bundle()
        // The key "location_choose" must match the one read back in
        // CountryChooseFragment.getMyAdapter.
        bundle.putParcelableArrayList("location_choose", locations)
        fragment.arguments = bundle
        // Set before the commit because the fragment hands this listener to setOnItemClickListener
        // in its onViewCreated.
        fragment.listener = this
        supportFragmentManager.beginTransaction()
            .add(R.id.fl_content, fragment)
            .commit()
    }

    override fun onItemClick(item: LocationModel) {
        countryChoose = item.name
        // China needs an additional area selection before updating
        if (item.name == "中国") {
            // Request code 2018 must match the check in onActivityResult, or the area result is
            // dropped.
            AreaChooseActivity.start(this, 2018)
        } else {
            countryChoose?.let { updateUserInfo(it) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled area screen or any other request code leaves the user on the list with
        // countryChoose still set, so they can tap again.
        if (requestCode == 2018 && resultCode == Activity.RESULT_OK) {
            // When the extra is absent, area is null and the update goes out with only the
            // country.
            val area = data?.getStringExtra("area_choose")
            countryChoose?.let { updateUserInfo(it, area) }
        }
    }

    /**
     * Runs in lifecycleScope, so the request is tied to this activity's lifecycle. For non-China
     * picks area defaults to null, which is also written into the local user.
     */
    private fun updateUserInfo(country: String, area: String? = null) {
        lifecycleScope.launch {
            // The dialog is dismissed in finally, so it closes after success, a non-success status
            // or an exception.
            val prog = ProgressDialog.show(this@CountryChooseActivity, "", "请求中", true)
            try {
                val service = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                val userId = UserManager.user?.userId ?: ""
                val request = UserModifyRequest(userId, country = country, area = area)
                val result = service.modifyUserInfo(request)
                // Any other status shows the server message plus the code, e.g. message "x" with
                // status 3 gives "x (code 3)".
                if (result.status == HTTP_SUCCESS_CODE) {
                    setResult(Activity.RESULT_OK)
                    val user = UserManager.user
                    user?.country = country
                    user?.area = area
                    // The modified object is assigned back so UserManager.user sees the update; if
                    // no user exists, it stays null.
                    UserManager.user = user
                    finish()
                } else {
                    Toast.makeText(this@CountryChooseActivity, "${result.message} (code ${result.status})", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Request or parsing failures are turned into display text by httpErrorToDesc.
                Toast.makeText(this@CountryChooseActivity, httpErrorToDesc(e), Toast.LENGTH_LONG).show()
            } finally {
                prog.dismiss()
            }
        }
    }

    companion object {
        fun start(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, CountryChooseActivity::class.java)
            // Started for result so the caller receives the RESULT_OK set in updateUserInfo.
            activity.startActivityForResult(intent, requestCode)
        }
    }

    class CountryChooseFragment : AbsListFragment<LocationModel, CountryChooseViewHolder>() {
        var listener: MyListAdapter.OnItemClickListener<LocationModel>? = null

        override fun getMyAdapter(): MyListAdapter<LocationModel, CountryChooseViewHolder> {
            // Without arguments the list is simply empty.
            val data = arguments?.getParcelableArrayList<LocationModel>("location_choose") ?: arrayListOf()
            return CountryChooseAdapter(data)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The list is fixed, so the empty view is hidden and pull-to-refresh and load-more are
            // disabled; the callbacks below do nothing.
            contentEmptyView?.visibility = View.GONE
            refreshLayout?.setEnableLoadMore(false)
            refreshLayout?.setEnableRefresh(false)
            setOnItemClickListener(listener)
        }

        override fun onLoadMore(refreshLayout: RefreshLayout) {}
        override fun onRefresh(refreshLayout: RefreshLayout) {}
    }

    class CountryChooseAdapter(data: ArrayList<LocationModel>) :
        MyListAdapter<LocationModel, CountryChooseViewHolder>() {

        init {
            addItems(data)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryChooseViewHolder {
            return CountryChooseViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.item_location_choose,
                        parent, false
                    )
            )
        }

        override fun onBindViewHolder(holder: CountryChooseViewHolder, position: Int) {
            // If a model is null, the row shows no text and taps do nothing.
            val locationModel = items?.get(position)
            holder.nameTextView.text = locationModel?.name
            holder.itemView.setOnClickListener {
                locationModel?.apply {
                    // itemClickListener is what the fragment set from the activity, so this
                    // reaches CountryChooseActivity.onItemClick.
                    itemClickListener?.onItemClick(this)
                }
            }
        }
    }

    data class LocationModel(
        var name: String,
    ) : Parcelable {
        /**
         * A null string from the parcel becomes an empty name; reads must stay in the same order
         * as writeToParcel.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<LocationModel> {
            override fun createFromParcel(parcel: Parcel): LocationModel = LocationModel(parcel)
            override fun newArray(size: Int): Array<LocationModel?> = arrayOfNulls(size)
        }
    }

    class CountryChooseViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val nameTextView: TextView = mView.findViewById(R.id.tv_location_name)
    }
}
