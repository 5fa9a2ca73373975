/*
 * Collects shared string constants in one companion object: a log tag, values with a leading
 * slash, data and preference keys, and user-facing labels. Both sides of the program can refer to
 * them as Const.X, so a value changed here changes for every caller at once. Utils reads only TAG,
 * TIME, KEY_SHOW_TOAST and KEY_SHOW_TOAST_DEBUG; the others are plain values with no behaviour
 * here.
 */
package com.valmerio.audiotodolib

interface Const {
    companion object {
        /**
         * Every Utils.log and Utils.loge call writes under this tag, so filtering logcat on it
         * shows all of them.
         */
        val TAG = "WEAR_TODO"
        val TEST_MSG_FROM_PHONE = "/TEST_MSG_FROM_PHONE"
        val TEST_MSG_FROM_WEAR = "/TEST_MSG_FROM_WEAR"
        val UPLOADED_RESPONSE_FROM_MOBILE = "/UPLOADED_RESPONSE_FROM_MOBILE"
        val SEND_NEW_RECORDS = "/SEND_NEW_RECORDS"
        /**
         * Utils.filterKeySet strips this exact key from a key set, so it must not be reused as the
         * name of a normal entry.
         */
        val TIME = "TIME"
        val MARK_FILE = "!_"
        val MARK_MASK = "MARK_MASK"
        val LOW_BIT_FROM_PHONE_ENABLE = "/LOW_BIT_FROM_PHONE_ENABLE"
        val LOW_BIT_FROM_PHONE_DISABLE = "/LOW_BIT_FROM_PHONE_DISABLE"
        val EXCEPTION_MSG = "/EXCEPTION_MSG"
        val EXCEPTION_MSG_KEY = "/EXCEPTION_MSG_KEY"
        val EVENT_MSG = "/EVENT_MSG"
        val EVENT_MSG_KEY = "/EVENT_MSG_KEY"
        val REQUEST_UPDATE = "/REQUEST_UPDATE"
        val RECORDS_NAMES_FROM_PHONE = "RECORDS_NAMES_FROM_PHONE"
        val KEY_NOTIF = "KEY_NOTIF"
        /**
         * Each KEY_* value here is a preference key; the label after it is separate display text,
         * so renaming a label does not touch stored settings.
         */
        val KEY_SHOW_TOAST = "show_toast"
        val SHOW_TOAST = "Show toast"
        /**
         * Read by Utils.toast with a default of false, so debug toasts stay hidden until this
         * preference is set to true.
         */
        val KEY_SHOW_TOAST_DEBUG = "show_toast_debug"
        val SHOW_TOAST_DEBUG = "Show all toast (debug)"
        val RESPONSE_MISSED_RECORDS = "/RESPONSE_MISSED_RECORDS"
        val REQUEST_MISSED_RECORDS = "/REQUEST_MISSED_RECORDS"
        val REQUEST_MISSED_RECORDS_FORCE = "/REQUEST_MISSED_RECORDS_FORCE"
        val RESPONSE_NO_MISSED_RECORDS = "/RESPONSE_NO_MISSED_RECORDS"
        val RESPONSE_NO_MISSED_RECORDS_FORCE = "/RESPONSE_NO_MISSED_RECORDS_FORCE"
        val KEY_DEL_AFTER_SYNC = "KEY_DEL_AFTER_SYNC"
        val KEY_NEW_WEAR = "KEY_NEW_WEAR"
        val DEL_ALL = "Del all"
        val DEL_ALL_SYNCED = "Del all synced"
        val SYNC_ALL_FORCED = "Sync all (forced)"
        val SYNC_ALL_NEW = "Sync all new"
        val RECORDS_NAMES_FROM_WEAR = "RECORDS_NAMES_FROM_WEAR"
        val RECORDS_NAMES_IN_REQUEST = "RECORDS_NAMES_IN_REQUEST"
        val RECORDS_NAMES_FROM_WEAR_WITH_DATA = "RECORDS_NAMES_FROM_WEAR_WITH_DATA"
        val RESPONSE_EMPTY_SYNC_LIST_FROM_WEAR = "/RESPONSE_EMPTY_SYNC_LIST_FROM_WEAR"
        val RECORD_DATA = "RECORD_DATA"
        val KEY_SORT = "use_desc_sort"
        val RESET_DB = "ReSync db"
        val KEY_SYNC = "KEY_SYNC"
        val KEY_MIGRATED = "KEY_MIGRATED"
        val HAS_CRASH = "HAS_CRASH"
        val CONFIRMATION_ANIMATION = "Confirmation Animation"
    }
}
