/*
 * Marker event with no fields; posting it on the default EventBus makes ChangeRecordFragment
 * reload its records.
 */
package com.peldevik.planB.ui.home.more

class ChangeRecordRefreshEvent {
}
