/*
 * Exposes one fixed text string as read-only LiveData, backed by a private MutableLiveData set
 * when the ViewModel is created.
 */
package com.peldevik.planB.ui.creation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class CreationViewModel : ViewModel() {

    private val mText: MutableLiveData<String> = MutableLiveData<String>().apply {
        value = "This is dashboard fragment"
    }
    val text: LiveData<String> = mText
}
