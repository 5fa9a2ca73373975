/*
 * The phone's main screen: a navigation drawer and the toolbar menu swap screens in one container
 * or run record actions on the model and on the wearable. onCreate sets up, in order, the rating
 * prompt, the Realm instance, the first screen, the drawer, the wearable API client, the
 * permission request, the background service, ads, billing and the start notification.
 * replaceFragment and onBackPressed share currentFragment, which decides whether a requested
 * screen is really swapped in. The Realm instance and the API client are opened in onCreate and
 * released in onDestroy.
 */
package com.valmerio.wear_audio_recorder.view.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import com.valmerio.audiotodolib.Const
import com.valmerio.audiotodolib.Utils
import com.valmerio.audiotodolib.model.Model
import com.valmerio.audiotodolib.model.PrefHelper
import com.valmerio.audiotodolib.presenter.ListPresenter
import com.valmerio.wear_audio_recorder.R
import com.valmerio.wear_audio_recorder.analytics.Analytic
import com.valmerio.wear_audio_recorder.other.ads.AdsHelper
import com.valmerio.wear_audio_recorder.other.ads.BillingHelper
import com.valmerio.wear_audio_recorder.presenter.MobileApiPresenter
import com.valmerio.wear_audio_recorder.service.LockListener
import com.valmerio.wear_audio_recorder.service.MobileService
import com.valmerio.wear_audio_recorder.view.fragments.ContactFragment
import com.valmerio.wear_audio_recorder.view.fragments.HelpFragment
import com.valmerio.wear_audio_recorder.view.fragments.PreferenceFragmentMobile
import com.valmerio.wear_audio_recorder.view.fragments.RecordsFragment
import com.appodeal.ads.Appodeal
import com.github.stkent.amplify.prompt.BasePromptViewConfig
import com.github.stkent.amplify.prompt.DefaultLayoutPromptView
import com.github.stkent.amplify.tracking.Amplify
import com.github.stkent.amplify.tracking.PromptViewEvent
import com.github.stkent.amplify.tracking.interfaces.IEvent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.DataApi
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.Wearable
import com.zendesk.sdk.support.SupportActivity

import io.realm.Realm

class MainActivityMobile : AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        DataApi.DataListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Opened in onCreate and closed in onDestroy; being lateinit, reading it before onCreate
     * throws.
     */
    lateinit var realm: Realm
    lateinit var googleApiClient: GoogleApiClient
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to checkPermissionAudio's
     * request.
     */
    private val PERMISSIONS_REQUEST_CODE = 102

    /**
     * Class name of the screen last put in the container by replaceFragment, used to skip a swap
     * to the same class; the empty string matches no class.
     */
    var currentFragment = ""
    var MENU_TYPE_RECORDS = 0
    var MENU_TYPE_PREF = 1
    /**
     * Written by replaceFragment just before it calls invalidateOptionsMenu.
     */
    var MENU_TYPE = MENU_TYPE_RECORDS

    override fun onStart() {
        super.onStart()
        // Runs each time the activity becomes visible again, not only on first creation.
        Model.syncRecordsWithDisk(this)
    }

    override fun onNewIntent(intent: Intent) {
        // Only stores the new intent, so later getIntent calls return it; nothing else reacts
        // here.
        setIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The thank-you message of the rating prompt stays for 3000 ms.
        val config = BasePromptViewConfig.Builder().setThanksDisplayTimeMs(3000).build()
        (findViewById(R.id.prompt_view) as DefaultLayoutPromptView).applyBaseConfig(config)
        (findViewById(R.id.prompt_view) as DefaultLayoutPromptView).addPromptEventListener { event: IEvent ->
            Analytic.promtEvent(event)
            // Only the shown and dismissed events change visibility; every event, these included,
            // is first passed to analytics.
            if (event == PromptViewEvent.PROMPT_SHOWN) {
                findViewById<View>(R.id.prompt_view).visibility = View.VISIBLE
            } else if (event == PromptViewEvent.PROMPT_DISMISSED) {
                findViewById<View>(R.id.prompt_view).visibility = View.GONE
            }
        }
        // Skipped on recreation, such as a rotation, so the prompt is not offered again for the
        // same launch.
        if (savedInstanceState == null)
            Amplify.getSharedInstance().promptIfReady(findViewById(R.id.prompt_view) as DefaultLayoutPromptView)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        Analytic.startMainActivityMobile()

        realm = Realm.getDefaultInstance()
        if (savedInstanceState == null) {
            // The first fragment is not added to the back stack, so back from it reaches
            // super.onBackPressed. After recreation the fragment manager restores the fragment
            // itself, so adding it again would show it twice.
            replaceFragment(RecordsFragment(), false, MENU_TYPE_RECORDS)
        }
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout

        val toggle = ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        drawer.setDrawerListener(toggle)
        toggle.syncState()

        val navigationView = findViewById(R.id.nav_view) as NavigationView
        navigationView.setNavigationItemSelectedListener(this)
        googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build()
        // connect returns at once; the outcome arrives later in onConnected or onConnectionFailed.
        googleApiClient.connect()
        checkPermissionAudio()
        // The check keeps an already running service from being started again on every creation of
        // the activity.
        if (!Utils.isMyServiceRunning(this, MobileService::class.java)) {
            Utils.log("Start service")
            Analytic.mainActivityStartService()
            startService(Intent(this, MobileService::class.java))
        }
        val appodealKey =applicationContext.resources.getString(R.string.appodeal_key)
        AdsHelper.initAds(appodealKey, this)
        // The banner helper and the billing helper below both work on the same pro_frame view.
        AdsHelper.showBannerHideProView(this, findViewById(R.id.pro_frame) as FrameLayout)
        BillingHelper.init(findViewById(R.id.pro_frame) as FrameLayout, this)
        createNotif()
    }

    override fun onResume() {
        super.onResume()
        Appodeal.onResume(this@MainActivityMobile, Appodeal.BANNER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Billing gets the result first; only when it returns false does the result go on to
        // super.
        if (!BillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            Utils.log("bp handleActivityResult")
        }
    }

    /**
     * The records screen passes MENU_TYPE_RECORDS; every other screen takes MENU_TYPE_PREF.
     */
    private fun replaceFragment(fragment: Fragment, addtoBackStack: Boolean = true, menuType: Int = MENU_TYPE_PREF) {
        // Example: with RecordsFragment shown, picking Records in the drawer finds equal class
        // names, so no transaction runs and the menu type stays as it was.
        if (currentFragment.equals(fragment.javaClass.name)) {
            Utils.log("currentFragment == fragment.javaClass.name, " + fragment.javaClass.name)
        } else {
            MENU_TYPE = menuType
            // invalidateOptionsMenu makes the framework call onCreateOptionsMenu again for the new
            // menu type.
            invalidateOptionsMenu()
            currentFragment = fragment.javaClass.name
            val transaction = supportFragmentManager.beginTransaction()
            // Every screen is put under the same tag, so the container holds one tagged fragment
            // at a time.
            transaction.replace(R.id.container, fragment, Const.TAG)
            if (addtoBackStack) {
                // With a back stack entry, onBackPressed pops to the previous screen instead of
                // leaving the activity.
                transaction.addToBackStack(null)
            }
            transaction.commit()
        }
    }

    private fun checkPermissionAudio() {
        val perList = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The request is made only when at least one of the two permissions is missing.
        if (!hasPermissions(this, perList)) {
            Analytic.requestPermissions()
            ActivityCompat.requestPermissions(this, perList, PERMISSIONS_REQUEST_CODE)
        }
    }

    /**
     * Below Android M permissions are granted at install, so true is returned without checks; an
     * empty array also gives true, and the first missing permission ends the loop with false.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_CODE -> {
                // An empty result array means the request was cancelled; only the first entry is
                // read, which answers RECORD_AUDIO, first in the requested array.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utils.toast(this, "Ok")
                    // After a grant the database is synced again, since the earlier sync in
                    // onStart ran before the permission was given.
                    Model.reSyncDb(this)
                } else {
                    Analytic.requestPermissionsFailed()
                    Utils.toastReleaseLong(this, "Can't work without permission")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Everything opened in onCreate is released here.
        realm.close()
        googleApiClient.disconnect()
        Analytic.flush()
        BillingHelper.release()
    }

    override fun onBackPressed() {
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            // Popping restores the previous screen, but its class is not known here, so
            // currentFragment is cleared. Example: Records, then Settings (one entry), then back:
            // currentFragment becomes empty and picking Records afterwards swaps in a new
            // RecordsFragment.
            if (supportFragmentManager.backStackEntryCount > 0) {
                currentFragment = ""
                supportFragmentManager.popBackStack()
            } else {
                // The interstitial is shown only when back at the root screen leaves the activity.
                AdsHelper.showAdsInterstitial(this)
                super.onBackPressed()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.update) {
            Utils.toastRelease(this, "Update from wear")
            Analytic.updateFromWear()
            // Asks the wearable for its records through the shared API client.
            MobileApiPresenter.updateRecords(googleApiClient)
            return true
        } else if (id == R.id.delete_listened) {
            Utils.toastRelease(this, "Delete listened")
            Analytic.mainActivityDeleteListened()
            Model.deleteListened(this)
            return true
        } else if (id == R.id.action_settings) {
            Analytic.mainActivityPref()
            // Settings from the toolbar goes the same way as from the drawer: added to the back
            // stack with the preference menu type.
            replaceFragment(PreferenceFragmentMobile())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun createNotif() {
        if (PrefHelper.isEnableNotif(this)) {
            LockListener.showStartNotif()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.nav_rec) {
            Analytic.showRecords()
            // Unlike the first screen added in onCreate, Records picked from the drawer goes on
            // the back stack.
            replaceFragment(RecordsFragment(), true, MENU_TYPE_RECORDS)
        } else if (id == R.id.nav_settings) {
            Analytic.showSettings()
            replaceFragment(PreferenceFragmentMobile())
        } else if (id == R.id.nav_help_tickets) {
            Analytic.showHelpTickets()
            // Help tickets open in a separate activity, so the container and currentFragment stay
            // as they are.
            SupportActivity.Builder().show(this)
        } else if (id == R.id.nav_help) {
            Analytic.showHelp()
            replaceFragment(HelpFragment())
        } else if (id == R.id.nav_contact) {
            Analytic.showContact()
            replaceFragment(ContactFragment())
        }
        // The drawer closes after any item, even one no branch matched, and returning true marks
        // the item as selected.
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Only logs the event; no record data is read here.
     */
    override fun onDataChanged(dataEvents: DataEventBuffer) {
        Utils.log("Main activity - onDataChanged")
    }

    /**
     * The connection callbacks only log, since nothing in this activity waits for the connection.
     */
    override fun onConnected(bundle: Bundle?) {
        Utils.log("onConnected")
    }

    override fun onConnectionSuspended(cause: Int) {
        Utils.log("onConnectionSuspended")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Utils.log("onConnectionFailed")
    }
}
