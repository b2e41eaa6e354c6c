/*
 * Main screen that shows a pager of tabs under a collapsing dashboard, with a navigation drawer
 * that holds a profile list and switches for auto stamps, future trips and auto backup. Observers
 * on the view model recompute calculation info, keep the floating add button and the selection
 * action mode in step, and can auto-adjust the control date. Prefs is the shared state: control
 * date, user id, switch states and tutorial flags. Paths that change the control date store it,
 * call repo.refreshVisits and post controlDateChange to animate the dashboard. The midnight
 * receiver and the preference listener are live only between onResume and onPause.
 */
package com.talrario.ui.start

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.StandaloneActionMode
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.talrario.R
import com.talrario.Tracker
import com.talrario.autobackup.UploadWorker
import com.talrario.billing.BillingHandler
import com.talrario.calculation.VisitCalculator
import com.talrario.data.DataRepository
import com.talrario.data.Prefs
import com.talrario.data.entity.Userprofile
import com.talrario.data.entity.Visit
import com.talrario.databinding.ActivityStartBinding
import com.talrario.databinding.NavigationMenuListBinding
import com.talrario.ui.BaseActivity
import com.talrario.ui.Constants
import com.talrario.ui.InfoActivity
import com.talrario.ui.details.ControlDateActivity
import com.talrario.ui.details.VisitDataActivity
import com.talrario.ui.localization.LanguageActivity
import com.talrario.ui.profiles.ProfileEditText
import com.talrario.ui.profiles.ProfilesAdapter
import com.talrario.ui.profiles.StatefulImageButton
import com.talrario.ui.purchase.PurchaseActivity
import com.talrario.ui.start.listeners.AutostampsSwitchCheckedChangedListener
import com.talrario.ui.start.listeners.FutureTripsSwitchCheckedChangedListener
import com.talrario.ui.start.listeners.ProfileDropdownClickListener
import com.talrario.ui.start.stamps.StampsFragment
import com.talrario.utils.LocaleManager

import java.util.concurrent.TimeUnit

import kotlin.math.min

import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate

import timber.log.Timber

/**
 * Acting as OnFullScreenReachedListener lets the stamps fragment expand or collapse the app bar.
 * onNavigationItemSelected accepts every item and does nothing else.
 */
class StartActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener,
    StampsFragment.OnFullScreenReachedListener {

    /**
     * Inflated on first access. setContentView in onCreate touches it first, so every later use
     * shares that one view tree.
     */
    internal val binding by lazy { ActivityStartBinding.inflate(layoutInflater) }
    /**
     * Binds the menu list nested inside the drawer, so it relies on binding being inflated first.
     */
    private val navigationMenuBinding by lazy { NavigationMenuListBinding.bind(binding.navigationMenu.navigationMenuList.root) }

    private val billingHandler: BillingHandler by inject()
    internal val prefs: Prefs by inject()
    internal val tracker: Tracker by inject()
    internal val repo: DataRepository by inject()
    /**
     * Koin supplies this view model lazily, scoped to this activity, so its LiveData survives
     * configuration changes.
     */
    internal val viewModel: VisitListViewModel by viewModel()

    /**
     * Non-null only while a selection action mode started by toggleEditMode is alive; stopEditMode
     * always resets it to null.
     */
    private var actionMode: ActionMode? = null
    private lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Written to the saved instance state and read back in onCreate.
     */
    private var overstay = false
    /**
     * Set by the latestVisit observer. A visit whose endDate is null hides the add button.
     */
    var latestVisit: Visit? = null
    private var mSignInClient: GoogleSignInClient? = null
    var remainingDays: Long = 0
    var gain: Long = 0
    /**
     * Read by the app bar offset listener to build the plural title shown when the toolbar is
     * collapsed.
     */
    var authorizedDays: Long = 0
    /**
     * Any touch on the screen dismisses it in dispatchTouchEvent.
     */
    var snackbar: Snackbar? = null
    /**
     * Assigned in onCreate, because result launchers must be registered before the activity
     * starts. The permission result itself is ignored.
     */
    private lateinit var pushNotificationPermissionLauncher: ActivityResultLauncher<String>

    /**
     * Holds this activity, so it handles the midnight action itself instead of forwarding it. It
     * is registered only while resumed.
     */
    private val midnightReceiver = MidnightReceiver(this)
    /**
     * Reacts when the auto backup preference is turned off by any path: it signs out and cancels
     * the unique work "periodicBackup", the same name used when the work is enqueued. Turning the
     * preference on does nothing here.
     */
    private var prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (Prefs.KEY_AUTOBACKUP_SWITCH == key && !prefs.autoBackupSwitch) {
            signOut()
            WorkManager.getInstance(this).cancelUniqueWork("periodicBackup")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The first access to binding happens here, so the views exist before any listener below
        // is attached.
        setContentView(binding.root)
        // The callback is always enabled, so back presses come here instead of the default
        // handling. Open tutorials are closed without being recorded as shown, so they can appear
        // again; then an open drawer closes, else the default handling leaves the screen.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    dismissTutorial(markAsShown = false)
                    if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        binding.drawerLayout.closeDrawer(GravityCompat.START)
                    } else {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        )

        // The empty callback means a denied notification permission changes nothing on this
        // screen.
        pushNotificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) {}

        // Asks only when a switch that needs notifications is already on. requestPushPermission
        // does nothing below API 33.
        if (prefs.autostampsSwitch || prefs.autoBackupSwitch) {
            requestPushPermission()
        }

        if (savedInstanceState != null) {
            // overstay keeps its default of false on a fresh start.
            overstay = savedInstanceState.getBoolean(STATE_OVERSTAY)
        }
        // The home button opens the drawer through onOptionsItemSelected. The toolbar title is
        // blanked because the collapsing toolbar shows its own title.
        setSupportActionBar(binding.mainToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.title = ""

        // Also creates drawerToggle and the Google sign-in client, so both exist before any drawer
        // interaction.
        setupDrawerContent(binding.navigation)

        // totalScrollRange + verticalOffset is the part of the header still visible. With a range
        // of 300 and an offset of -300 the sum is 0, so the bar counts as collapsed and shows the
        // allowed-days title. With an offset of -100, the value 200 goes to the view model.
        binding.appBarLayout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            viewModel.setToolbarOffset(appBarLayout.totalScrollRange + verticalOffset)
            // Collapsed
            if (verticalOffset + appBarLayout.totalScrollRange == 0) {
                binding.collapsingToolbar.title = resources.getQuantityString(
                    R.plurals.allowed_day_string,
                    authorizedDays.toInt(),
                    authorizedDays
                )
                binding.mainToolbar.setBackgroundColor(
                    ContextCompat.getColor(
                        this@StartActivity,
                        R.color.colorPrimary
                    )
                )
            } else {
                binding.mainToolbar.setBackgroundColor(
                    ContextCompat.getColor(
                        this@StartActivity,
                        android.R.color.transparent
                    )
                )
                // A single space blanks the title while the bar is at least partly expanded.
                binding.collapsingToolbar.title = " "
            }
        }

        binding.collapsingToolbar.setTitle("")
        binding.mainToolbar.title = ""
        // Tapping the toolbar expands the app bar again.
        binding.mainToolbar.setOnClickListener {
            binding.appBarLayout.setExpanded(true)
        }

        binding.pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // The add button shows only on the stamps page. Opening the planner page clears its
            // badge and the plannerDataUpdated flag.
            override fun onPageSelected(position: Int) {
                updateFABvisibility(position)
                if (position == Page.PLANNER.ordinal) {
                    hidePlannerBadge()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // setupWithViewPager takes the tab titles from this adapter.
        val adapter = PagerAdapter(this@StartActivity, supportFragmentManager)
        binding.pager.adapter = adapter
        binding.tabs.setupWithViewPager(binding.pager)
        binding.fab.setColorFilter(
            ContextCompat.getColor(
                this,
                R.color.white
            ), PorterDuff.Mode.SRC_IN
        )
        binding.fab.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                this,
                R.color.colorPrimary
            )
        )
        // Any open selection is finished first. The result comes back in onActivityResult under
        // REQUEST_CODE_VISIT.
        binding.fab.setOnClickListener {
            stopEditMode(true)
            startActivityForResult(
                VisitDataActivity.newIntent(this),
                Constants.REQUEST_CODE_VISIT
            )
        }
        // Active only while future trips is on. The empty SelectionInfo clears the selection, and
        // through the actionMode observer it also ends edit mode before the picker opens.
        binding.dashboard.controlDate.setOnClickListener {
            if (prefs.futureTripsSwitch) {
                //clear selection
                viewModel.toggleActionMode(SelectionInfo(0, 0))
                startActivityForResult(
                    ControlDateActivity.newIntent(this),
                    Constants.REQUEST_CODE_CONTROL_DATE
                )
            }
        }
        // Auto adjustment runs only when both the flag and future trips are on. An empty list goes
        // to syncControlDate. Otherwise the flag is cleared before the new date is stored, so the
        // list emitted by refreshVisits skips this branch. If the recalculated date equals the
        // stored one, the flag stays set for the next emission.
        viewModel.visits.observe(this) { visits: List<Visit>? ->
            if (prefs.shouldAutoAdjustControlDate && prefs.futureTripsSwitch) {
                if (visits?.size == 0) { //special case when removing all visits
                    lifecycleScope.launch {
                        syncControlDate()
                    }
                } else {
                    val recalculatedControlDate = VisitCalculator.recalculateControlDate(visits)
                    if (prefs.controlDate != recalculatedControlDate) { //to not call double refresh visits
                        prefs.shouldAutoAdjustControlDate = false
                        prefs.controlDate = recalculatedControlDate
                        viewModel.controlDateChange.value = null
                        repo.refreshVisits(prefs.userId)
                    }
                }
            }
            // Runs on every emission, whether or not the control date changed.
            refreshCalculationInfo(visits)
            updateFABvisibility(binding.pager.currentItem)
        }
        viewModel.latestVisit.observe(
            this
        ) { visit ->
            latestVisit = visit
            updateFABvisibility(binding.pager.currentItem)
        }
        // A null value is treated as no selection, which ends edit mode.
        viewModel.actionMode.observe(this) { selectionInfo -> toggleEditMode(selectionInfo ?: SelectionInfo(0, 0)) }
        // A null state counts as scrolling, so the button stays hidden until a definite false
        // arrives.
        viewModel.visitListScrollStateChange.observe(this) { scrolling ->
            if (scrolling ?: true) binding.fab.visibility = View.GONE else updateFABvisibility(
                binding.pager.currentItem
            )
        }
        // The value carries nothing; posting null is enough to trigger the animation 200 ms later.
        viewModel.controlDateChange.observe(this) {
            binding.root.postDelayed({
                binding.dashboard.animateControlDate()
            }, 200)
        }

        viewModel.plannerDataUpdate.observe(this) {
            if (prefs.plannerDataUpdated) {
                showPlannerBadge()
            } else {
                hidePlannerBadge()
            }
        }

        viewModel.handleTutorials()

        // Premium state is read again from prefs on each billing update, not from the emitted
        // value.
        billingHandler.billingInfoUpdate.observe(this) { togglePremium(prefs.premiumYearly) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.start_actions, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister call in onPause.
        prefs.registerListener(prefListener)
        // A control date in the past is raised to today's epoch day: a stored N-3 becomes N. A
        // future date is also reset to today when future trips is off. Either reset posts
        // controlDateChange. When the date is kept, the dashboard is redrawn with
        // animateControlDate(false).
        if (prefs.controlDate < LocalDate.now().toEpochDay()) {
            prefs.controlDate = LocalDate.now().toEpochDay()
            viewModel.controlDateChange.value = null
        } else if (prefs.controlDate > LocalDate.now().toEpochDay() && !prefs.futureTripsSwitch) {
            prefs.controlDate = LocalDate.now().toEpochDay()
            viewModel.controlDateChange.value = null
        } else {
            binding.dashboard.animateControlDate(false)
        }
        if (prefs.autoBackupSwitch) {
            // Shows the email of the last signed-in account, or hides the label when there is
            // none.
            displayGoogleAccount(GoogleSignIn.getLastSignedInAccount(this))
        }
        // The answer arrives through billingInfoUpdate, which reapplies the premium state in the
        // drawer.
        billingHandler.queryBillingData()
        // Paired with the unregister call in onPause, so midnight updates reach only a resumed
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(midnightReceiver, IntentFilter(ACTION_MIDNIGHT))
        prefs.fetchFirebaseRemoteConfig()
        val now = System.currentTimeMillis()
        // Rate limit: at most one prompt per VERSION_CHECK_INTERVAL seconds, which is 86 400 s or
        // 86 400 000 ms. The timestamp is updated even when no dialog is shown, so the check
        // itself runs at most once per interval.
        if (now - prefs.currentVersionNotificationTimestamp > TimeUnit.SECONDS.toMillis(VERSION_CHECK_INTERVAL)) {
            // The prompt appears only when prefs.currentVersion is above this constant. Its button
            // opens the store listing through goToMarket.
            if (prefs.currentVersion > 2061008L) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.version_update_title)
                    .setMessage(R.string.version_update_message)
                    .setPositiveButton(R.string.version_update_ok) { _, _ -> goToMarket() }
                    .show()
            }
            prefs.currentVersionNotificationTimestamp = now
        }

        // With the drawer already open, the drawer tutorials resume in order: auto stamps first,
        // then auto backup.
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            if (!prefs.tutorialShownAutostamps) {
                showTutorialAllDrawer()
            } else if (!prefs.tutorialShownAutobackup) {
                showTutorialAutobackup()
            }
        }
        viewModel.refresh()

        // Restores a badge that was pending while the screen was in the background.
        if (prefs.plannerDataUpdated) {
            showPlannerBadge()
        }
    }

    /**
     * The page is checked only when the 800 ms delay has passed, so the badge appears only if the
     * stamps page is current at that moment.
     */
    private fun showPlannerBadge(){
        binding.root.postDelayed({
            if (binding.pager.currentItem == Page.STAMPS.ordinal) {
                val tab = binding.tabs.getTabAt(Page.PLANNER.ordinal)
                tab?.getOrCreateBadge()?.apply {
                    backgroundColor = ContextCompat.getColor(this@StartActivity, R.color.days_left)
                    horizontalOffset = -20
                    verticalOffset = 10
                    isVisible = true
                }
            }
        }, 800)
    }

    /**
     * Clearing the preference keeps onResume and the plannerDataUpdate observer from showing the
     * badge again.
     */
    private fun hidePlannerBadge(){
        binding.tabs.getTabAt(Page.PLANNER.ordinal)?.badge?.isVisible = false
        prefs.plannerDataUpdated = false
    }

    override fun onPause() {
        super.onPause()
        // Open tutorials are dismissed without being recorded, so they can come back after the
        // pause.
        dismissTutorial(false)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(midnightReceiver)
        prefs.unregisterListener(prefListener)
    }

    /**
     * Unlike pause and back, a configuration change records any open tutorial as shown, so it does
     * not come back.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        dismissTutorial(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_OVERSTAY, overstay)
    }

    /**
     * A count above zero starts the action mode if none is open, or else updates the open one's
     * title and the confirm item. A count of zero ends the mode. The callback captures the first
     * selectionInfo, so onPrepareActionMode shows that first count; later counts reach the open
     * mode through the else branch.
     */
    private fun toggleEditMode(selectionInfo: SelectionInfo) {
        if (selectionInfo.selectedItemsCount > 0) {
            if (actionMode == null) {
                actionMode = startSupportActionMode(object : ActionMode.Callback {
                    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                        menuInflater.inflate(R.menu.start_edit_actions, menu)
                        return true
                    }

                    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                        mode.title = resources.getQuantityString(
                            R.plurals.item_action_selected,
                            selectionInfo.selectedItemsCount,
                            selectionInfo.selectedItemsCount
                        )
                        // Replaces the default mode background with colorPrimary1 when the
                        // reflection succeeds.
                        setActionModeBackgroundColor(mode, R.color.colorPrimary1)
                        menu.findItem(R.id.action_confirm)
                            .isVisible = selectionInfo.confirmableItemsCount > 0
                        // The main toolbar stays hidden while the mode is open and comes back in
                        // onDestroyActionMode.
                        binding.mainToolbar.visibility = View.GONE
                        return true
                    }

                    override fun onActionItemClicked(mode: ActionMode, menuItem: MenuItem): Boolean {
                        when (menuItem.itemId) {
                            R.id.action_confirm -> {
                                viewModel.onConfirm()
                                return true
                            }

                            R.id.action_remove -> {
                                // Setting the flag lets the visits observer recompute the control
                                // date once the deleted visits are gone.
                                prefs.shouldAutoAdjustControlDate = true
                                viewModel.onDelete()
                                return true
                            }

                            else -> {
                                return false
                            }
                        }
                    }

                    // The mode is already ending here, so stopEditMode is told not to call finish
                    // again.
                    override fun onDestroyActionMode(mode: ActionMode) {
                        stopEditMode(false)
                        binding.mainToolbar.visibility = View.VISIBLE
                    }
                })
            } else {
                actionMode?.run {
                    title = resources.getQuantityString(
                        R.plurals.item_action_selected,
                        selectionInfo.selectedItemsCount,
                        selectionInfo.selectedItemsCount
                    )
                    menu?.findItem(R.id.action_confirm)
                        ?.isVisible = selectionInfo.confirmableItemsCount > 0
                }
            }
        } else {
            stopEditMode(true)
        }
    }

    /**
     * The five tags must match the tags passed to show for each tutorial. Only dialogs currently
     * in the fragment manager are dismissed. markAsShown decides whether each one's flag is
     * written.
     */
    private fun dismissTutorial(markAsShown: Boolean) {
        supportFragmentManager.findFragmentByTag("tut_empty")
            ?.let { fragment ->
                (fragment as DialogFragment).dismiss()

                if (markAsShown) {
                    prefs.tutorialShownVisitsEmpty = true
                }
            }

        supportFragmentManager.findFragmentByTag("tut_unfinished")
            ?.let { fragment ->
                (fragment as DialogFragment).dismiss()

                if (markAsShown) {
                    prefs.tutorialShownVisitsUnfinished = true
                }
            }

        supportFragmentManager.findFragmentByTag("tut_autostamps")
            ?.let { fragment ->
                (fragment as DialogFragment).dismiss()
                if (markAsShown) {
                    prefs.tutorialShownAutostamps = true
                }
            }

        supportFragmentManager.findFragmentByTag("tut_autobackup")
            ?.let { fragment ->
                (fragment as DialogFragment).dismiss()
                if (markAsShown) {
                    prefs.tutorialShownAutobackup = true
                }
            }

        supportFragmentManager.findFragmentByTag("tut_planner")
            ?.let { fragment ->
                (fragment as DialogFragment).dismiss()
                if (markAsShown) {
                    prefs.tutorialShownPlanner = true
                }
            }
    }


    /**
     * finish is true when the mode is ended from outside and false when the mode itself is being
     * destroyed. The view model is told to clear the selection only if a mode existed, but the
     * field is always reset.
     */
    fun stopEditMode(finish: Boolean) {
        if (actionMode != null) {
            if (finish) actionMode!!.finish()
            viewModel.toggleActionMode(SelectionInfo(0, 0))
        }
        actionMode = null
    }

    fun setActionModeBackgroundColor(actionMode: ActionMode, color: Int) {
        try {
            // Works only on StandaloneActionMode. It reads its private mContextView field by
            // reflection and replaces that view's background.
            val standaloneAm = actionMode as StandaloneActionMode
            val standaloneAmClass: Class<*> = StandaloneActionMode::class.java
            val field = standaloneAmClass.getDeclaredField("mContextView")
            field.isAccessible = true
            val view = field[standaloneAm] as View
            view.background = ColorDrawable(ContextCompat.getColor(this, color))
        } catch (e: Throwable) {
            // Keep the default background if the reflection fails.
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.REQUEST_CODE_VISIT) {
                // Setting the flag lets the visits observer recompute the control date once the
                // saved visit appears.
                prefs.shouldAutoAdjustControlDate = true
                // VISIT_RANGE holds the start date and an optional end date. A VISIT_ID of -1,
                // or a missing one, means a new visit.
                val selectedRange = data?.getSerializableExtra(VisitDataActivity.VISIT_RANGE) as Pair<LocalDate, LocalDate?>
                val visitId = data!!.getIntExtra(VisitDataActivity.VISIT_ID, -1)
                val visitTitle = data.getStringExtra(VisitDataActivity.VISIT_TITLE)
                if (visitId >= 0) {
                    // The observer handles one emission and then removes itself. The future flags
                    // compare against today: a start of tomorrow with no end gives isFutureStart
                    // true and isFutureEnd false.
                    repo.loadVisit(visitId).observe(this, object : Observer<Visit?> {
                        override fun onChanged(visit: Visit?) {
                            if (visit != null) {
                                viewModel.saveVisit(
                                    visit.copy(
                                        startDate = selectedRange.first,
                                        endDate = selectedRange.second,
                                        isFutureStart = selectedRange.first.isAfter(LocalDate.now()),
                                        isFutureEnd = selectedRange.second?.isAfter(LocalDate.now()) ?: false,
                                        title = visitTitle,
                                        userId = prefs.userId
                                    )
                                )
                            }
                            repo.loadVisit(visitId).removeObserver(this)
                        }
                    })
                } else {
                    viewModel.saveVisit(
                        Visit(
                            endDate = selectedRange.second,
                            startDate = selectedRange.first,
                            isFutureStart = selectedRange.first.isAfter(LocalDate.now()),
                            isFutureEnd = selectedRange.second?.isAfter(LocalDate.now()) ?: false,
                            title = visitTitle,
                            userId = prefs.userId
                        )
                    )
                }
                // setupProfiles turns this off again whenever the profiles change.
                prefs.animationEnabled = true
            } else if (requestCode == Constants.REQUEST_CODE_CONTROL_DATE) {
                // Nothing happens when the same date is picked. A changed date clears the
                // auto-adjust flag, so the user's choice is not overwritten by the visits
                // observer.
                val currentControlDate = prefs.controlDate
                val newControlDate =
                    (data?.getSerializableExtra(ControlDateActivity.CONTROL_DATE) as LocalDate).toEpochDay()
                if (currentControlDate != newControlDate) {
                    prefs.shouldAutoAdjustControlDate = false
                    prefs.controlDate = newControlDate
                    repo.refreshVisits(prefs.userId)
                    viewModel.controlDateChange.value = null
                }
            } else if (requestCode == Constants.REQUEST_CODE_LANGUAGE) {
                // The layout direction is set right to left only for the language code "ar".
                this.recreate()
                if (LocaleManager.getLanguage() == "ar") {
                    this.window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
                } else {
                    this.window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
                }
            } else if (requestCode == Constants.REQUEST_CODE_PICK_IMAGE) {
                val bitmap = ImagePicker.getImageFromResult(this, resultCode, data)
                findViewById<ImageView>(R.id.img_header_bg).setImageBitmap(bitmap)
            } else if (requestCode == Constants.REQUEST_CODE_SIGN_IN) {
                // On success the account is shown, GET_ACCOUNTS is requested, and weekly backup
                // work is enqueued. If the task is not successful, this branch does nothing more.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                if (task.isSuccessful) {
                    try {
                        val account = task.getResult(ApiException::class.java)
                        if (account != null) {
                            displayGoogleAccount(account)
                            setupPermissions()

                            val constraints = Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()

                            // The period is 7 * 24 = 168 hours and needs a connected network.
                            // Failed runs back off linearly from 10 * 1000 = 10 000 ms.
                            val backupWorkRequest = PeriodicWorkRequest.Builder(UploadWorker::class.java, 7 * 24, TimeUnit.HOURS)
                                .setConstraints(constraints)
                                .addTag("backupWork")
                                .setBackoffCriteria(BackoffPolicy.LINEAR, 10 * 1000, TimeUnit.MILLISECONDS)
                                .build()
                            // REPLACE swaps out any earlier "periodicBackup" work. The name
                            // matches the one cancelled by prefListener and by the switch
                            // listener.
                            WorkManager
                                .getInstance(this)
                                .enqueueUniquePeriodicWork("periodicBackup", ExistingPeriodicWorkPolicy.REPLACE, backupWorkRequest)
                        }

                    } catch (e: ApiException) {
                        Timber.e(e, "Google sign in failed")
                        onGoogleSignInError()
                    }
                }
            }
        } else if (requestCode == Constants.REQUEST_CODE_SIGN_IN) {
            // Any non-OK result from the sign-in screen is treated as a failed sign-in.
            onGoogleSignInError()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Writing false to the preference fires prefListener while resumed, which signs out and
     * cancels the work. Unchecking the switch afterwards is a no-op in its listener, because the
     * preference already matches.
     */
    fun onGoogleSignInError() {
        prefs.autoBackupSwitch = false
        navigationMenuBinding.autobackupSwitch.isChecked = false
        navigationMenuBinding.bkpAccount.visibility = View.GONE
        navigationMenuBinding.bkpAccount.text = ""
        Snackbar.make(binding.coordinator, R.string.sign_in_error_message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * A null list is passed on as an empty list. The work runs in lifecycleScope, so it is
     * cancelled when the activity is destroyed.
     */
    private fun refreshCalculationInfo(visits: List<Visit>?) {
        lifecycleScope.launch {
            updateCalculationInfo(visits.orEmpty())
        }
    }


    private fun updateFABvisibility(currentTabPosition: Int) {
        // The button shows only on the stamps page, and only when the latest visit is not still
        // open.
        binding.fab.visibility = if ((currentTabPosition == Page.STAMPS.ordinal) && !shouldHideFAB()) View.VISIBLE else View.GONE
    }

    private fun shouldHideFAB(): Boolean {
        // An open visit is the latest one with no endDate. When there are no visits at all, the
        // button stays visible.
        return latestVisit != null && latestVisit?.endDate == null
    }

    /**
     * The highlight centre is the switch's screen position plus half its smaller side. A switch at
     * (600, 400) sized 120×48 gives a size of 48 and a centre of (624, 424). Closing this tutorial
     * records it and then chains to the auto backup one if that has not been shown.
     */
    internal fun showTutorialAllDrawer() {
        val location = IntArray(2)
        navigationMenuBinding.autostampsSwitch.getLocationOnScreen(location)
        val size = min(
            navigationMenuBinding.autostampsSwitch.width,
            navigationMenuBinding.autostampsSwitch.height
        )
        val tutorialPosition = Point(
            location[0] + size / 2,
            location[1] + size / 2
        )
        val tutorialDialog = TutorialDialog.newInstance(
            R.string.onboarding_autostamps,
            R.string.onboarding_next,
            tutorialPosition,
            size
        )
        tutorialDialog.setTutorialDialogCloseListener(object : TutorialDialogCloseListener {
            override fun onTutorialDialogClosed() {
                prefs.tutorialShownAutostamps = true
                if (!prefs.tutorialShownAutobackup) {
                    showTutorialAutobackup()
                }
            }
        })
        tutorialDialog.show(supportFragmentManager, "tut_autostamps")
    }

    /**
     * Uses the same centre and size rule as showTutorialAllDrawer, applied to the auto backup
     * switch. Closing it records the tutorial as shown.
     */
    internal fun showTutorialAutobackup() {
        val location = IntArray(2)
        navigationMenuBinding.autobackupSwitch.getLocationOnScreen(location)
        val size = min(
            navigationMenuBinding.autobackupSwitch.width,
            navigationMenuBinding.autobackupSwitch.height
        )
        val tutorialPosition = Point(
            location[0] + size / 2,
            location[1] + size / 2
        )
        val tutorialDialog = TutorialDialog.newInstance(
            R.string.onboarding_autobackup,
            R.string.got_it,
            tutorialPosition,
            size
        )
        tutorialDialog.setTutorialDialogCloseListener(object : TutorialDialogCloseListener {
            override fun onTutorialDialogClosed() {
                prefs.tutorialShownAutobackup = true
            }
        })
        tutorialDialog.show(supportFragmentManager, "tut_autobackup")
    }

    /**
     * A null account hides the label and leaves its text empty.
     */
    private fun displayGoogleAccount(account: GoogleSignInAccount?) {
        with (navigationMenuBinding.bkpAccount) {
            text = account?.email
            visibility = if (account != null) View.VISIBLE else View.GONE
        }
    }

    internal fun showCalculationError() {
        AlertDialog.Builder(this)
            .setTitle(R.string.inconsistent_trips_title)
            .setMessage(R.string.inconsistent_trips_message)
            .setPositiveButton(R.string.inconsistent_trips_ok) { _, _ -> }
            .show()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return true
    }

    /**
     * The auto stamps switch gets its state before its listener, so that first assignment does not
     * reach the listener. The future trips and auto backup switches get their state later in
     * togglePremium, after their listeners are attached.
     */
    private fun setupDrawerContent(navigationView: NavigationView) {
        val headerView = navigationView.findViewById<RelativeLayout>(R.id.navigation_header)
        setupProfiles(navigationView, headerView)

        navigationMenuBinding.autostampsSwitch.isChecked = prefs.autostampsSwitch

        navigationMenuBinding.autostampsSwitch.setOnCheckedChangeListener(
            AutostampsSwitchCheckedChangedListener(this, prefs, tracker)
        )

        navigationMenuBinding.futureVisitsSwitch.setOnCheckedChangeListener(
            FutureTripsSwitchCheckedChangedListener(this, repo, prefs)
        )

        // The listener acts only when the new state differs from the preference, so programmatic
        // sets that match prefs do nothing. Turning it on starts sign-in. The preference is
        // written here before the sign-in result arrives, and onGoogleSignInError resets it on
        // failure.
        navigationMenuBinding.autobackupSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (prefs.autoBackupSwitch != isChecked) {
                if (isChecked) {
                    signIn()
                } else {
                    signOut()
                    WorkManager.getInstance(this).cancelUniqueWork("periodicBackup")
                }
                prefs.autoBackupSwitch = isChecked
            }
        }

        togglePremium(prefs.premiumYearly)
        // Builds the sign-in client that signIn and signOut use. Until it runs, both do nothing
        // useful.
        initAutobackup()

        navigationView.findViewById<TextView>(R.id.vip_subscription_title).setOnClickListener {
            startActivity(Intent(applicationContext, PurchaseActivity::class.java))
        }

        navigationView.findViewById<TextView>(R.id.info_title).setOnClickListener {
            startActivity(Intent(applicationContext, InfoActivity::class.java))
        }

        val language = LocaleManager.getCurrentLanguage()
        // Shows the current language's name and icon, and opens the language picker when tapped.
        navigationView.findViewById<TextView>(R.id.language_text).apply {
            text = language.description
            setCompoundDrawablesWithIntrinsicBounds(language.icon, 0, 0, 0)
            setOnClickListener {
                // Inside apply, a bare call binds to the TextView's own (hidden) startActivityForResult,
                // whose result never reaches onActivityResult.
                this@StartActivity.startActivityForResult(LanguageActivity.newIntent(this@StartActivity), Constants.REQUEST_CODE_LANGUAGE)
            }
        }

        // Registered as a drawer listener, so the hamburger icon follows the drawer state.
        // syncState aligns the icon with the drawer's current state.
        drawerToggle = StartDrawerToggle(this, binding.drawerLayout)
        binding.drawerLayout.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
    }

    /**
     * The list is padded with blank, unselected profiles until it holds at least two: one stored
     * profile gets one blank entry, none gets two. The first selected profile sets the header name
     * and prefs.userId, which is -1 when none is selected. Every emission turns off animation,
     * asks for a control date recalculation and reloads visits for that user.
     */
    private fun setupProfiles(navigationView: NavigationView, headerView: RelativeLayout) {
        val recyclerView = navigationView.findViewById<RecyclerView>(R.id.profiles_view)
        val profilesAdapter = ProfilesAdapter(this, recyclerView, repo)
        val tvProfileName = headerView.findViewById<TextView>(R.id.profile_name)
        profilesAdapter.profilesTitle = tvProfileName
        profilesAdapter.setUserprofiles(mutableListOf())
        repo.userprofiles.observe(this) {
            if (it != null) {
                val localUserprofiles = it.toMutableList()
                while (localUserprofiles.size < 2) {
                    localUserprofiles.add(
                        Userprofile(
                            isSelected = false,
                            name = "",
                            createdAt = Instant.now()
                        )
                    )
                }
                profilesAdapter.setUserprofiles(localUserprofiles)
                val currentProfile = localUserprofiles.filter { profile -> profile.isSelected }.firstOrNull()
                tvProfileName.text = currentProfile?.name
                val newId = currentProfile?.id ?: -1
                prefs.userId = newId
                prefs.animationEnabled = false
                prefs.shouldAutoAdjustControlDate = true
                repo.refreshVisits(newId)
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        recyclerView.adapter = profilesAdapter
        val dropdown = headerView.findViewById<ImageButton>(R.id.profile_dropdown)
        // The dropdown button and the profile name each get their own listener instance, both
        // built on the same list and button.
        dropdown.setOnClickListener(
            ProfileDropdownClickListener(this@StartActivity, recyclerView, dropdown)
        )
        tvProfileName.setOnClickListener(
            ProfileDropdownClickListener(this@StartActivity, recyclerView, dropdown)
        )
    }

    /**
     * The client asks for the email and an ID token and adds one extra scope, so the signed-in
     * account's email can be shown in the drawer.
     */
    private fun initAutobackup() {
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(Scope("https://www.googleapis.com/auth/spreadsheets.readonly"))
            .requestEmail()
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .build()
        mSignInClient = GoogleSignIn.getClient(this, signInOptions)
    }


    /**
     * The permission is requested only when it is missing. The answer is only logged in
     * onRequestPermissionsResult.
     */
    private fun setupPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            Timber.e("Permission to account denied")

            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.GET_ACCOUNTS),
                Constants.REQUEST_CODE_GET_ACCOUNTS
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            Constants.REQUEST_CODE_GET_ACCOUNTS -> {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Timber.d("Permission has been granted by user")
                } else {
                    Timber.d("Permission has been denied by user")
                }
                return
            }
        }
    }

    /**
     * Acts only while the dropdown is active. It resets the button, rotates it to 90 degrees and
     * collapses the list to zero height. The layoutParams are assigned back so the new height is
     * applied.
     */
    internal fun hideProfilePanel() {
        val navigationView = findViewById<NavigationView>(R.id.navigation)
        val profilesView = navigationView.findViewById<RecyclerView>(R.id.profiles_view)
        val dropdownBtn = navigationView.findViewById<StatefulImageButton>(R.id.profile_dropdown)
        if (dropdownBtn.isActive) {
            dropdownBtn.isActive = false
            dropdownBtn.rotation = 90f
            profilesView.layoutParams.let {
                it.height = 0
                profilesView.layoutParams = it
            }
        }
    }

    /**
     * Uses the drawer's window token to close the keyboard.
     */
    fun hideKeyboard() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(binding.navigation.windowToken, 0)
    }

    /**
     * Tries the store app first. If no activity handles that intent, it falls back to the web
     * listing in a browser.
     */
    private fun goToMarket() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Any failure while sharing shows a snackbar. This branch has no return, so it falls
            // through to super.
            R.id.action_tell_friend -> {
                try {
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.type = "text/plain"
                    val shareSub = getString(R.string.invite_friend_title)
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub)
                    val inviteText = getString(R.string.invite_friend_text)
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, inviteText + "https://play.google.com/store/apps/details?id=com.talrario.schengen\n\n")
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.action_tell_friend)))
                    tracker.trackTellFriend()
                } catch (e: Exception) {
                    Snackbar.make(binding.coordinator, "You don't hav any app for sharing", Snackbar.LENGTH_SHORT).show()
                }
            }

            // The drawer is opened by hand here rather than through drawerToggle.
            android.R.id.home -> {
                binding.drawerLayout.openDrawer(GravityCompat.START)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The result comes back in onActivityResult under REQUEST_CODE_SIGN_IN.
     */
    private fun signIn() {
        val signInIntent = mSignInClient?.signInIntent
        startActivityForResult(signInIntent, Constants.REQUEST_CODE_SIGN_IN)
    }

    /**
     * With no client nothing happens. The account label is cleared only after a successful
     * sign-out.
     */
    private fun signOut() {
        mSignInClient?.signOut()?.let { task ->
            task.addOnCompleteListener { t ->
                if (t.isSuccessful) {
                    navigationMenuBinding.bkpAccount.visibility = View.GONE
                    navigationMenuBinding.bkpAccount.text = ""
                }
            }
        }
    }

    /**
     * Every event, not only a press, dismisses the snackbar and calls onOutsideTap. On a press
     * outside a focused ProfileEditText, the keyboard closes and focus is cleared. A press on the
     * field's action button keeps focus, unless that button is tagged "remove". When the button is
     * null its rect stays empty, so focus is cleared.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        snackbar?.dismiss()

        if (ev.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view is ProfileEditText) {
                val rect = Rect()
                view.getGlobalVisibleRect(rect)
                val x = ev.rawX.toInt()
                val y = ev.rawY.toInt()
                if (!rect.contains(x, y)) {
                    hideKeyboard()
                    val actionButton = view.actionButton
                    val actionButtonRect = Rect()
                    actionButton?.getGlobalVisibleRect(actionButtonRect)
                    if (!actionButtonRect.contains(x, y) || actionButton?.tag == "remove") {
                        view.clearFocus()
                    }
                }
            }
        }
        viewModel.onOutsideTap()
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Called by the stamps fragment; expands the app bar with animation.
     */
    override fun onStartReached() {
        binding.appBarLayout.setExpanded(true, true)
    }

    /**
     * Collapses the app bar with animation.
     */
    override fun onEndReached() {
        binding.appBarLayout.setExpanded(false, true)
    }

    /**
     * When it has an activity, it clamps the control date by the same rules as onResume, without
     * the animation, and then reloads visits for the current user. Intents with any other action
     * are ignored.
     */
    class MidnightReceiver(private val activity: StartActivity? = null) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // The system's instance (declared in the manifest) hands the alarm on to the resumed
            // activity's instance, registered with LocalBroadcastManager.
            if (activity == null) {
                LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
            } else if (intent.action == ACTION_MIDNIGHT) with(activity) {
                if (prefs.controlDate < LocalDate.now().toEpochDay()) {
                    prefs.controlDate = LocalDate.now().toEpochDay()
                } else if (prefs.controlDate > LocalDate.now().toEpochDay() && !prefs.futureTripsSwitch) {
                    prefs.controlDate = LocalDate.now().toEpochDay()
                }
                repo.refreshVisits(prefs.userId)
            }
        }
    }

    /**
     * Both features are enabled only with premium. Each switch shows checked only when premium is
     * on and its preference is true. Without premium and with backup still on in prefs, unchecking
     * the switch reaches its listener, which signs out and writes false.
     */
    private fun togglePremium(activated: Boolean) {
        //FutureTrips
        navigationMenuBinding.futureVisitsTitle.isEnabled = activated
        navigationMenuBinding.futureVisitsIcon.setColorFilter(ContextCompat.getColor(this, if (activated) R.color.colorMenuItem else R.color.gray), PorterDuff.Mode.SRC_IN)
        navigationMenuBinding.futureVisitsSwitch.isChecked = activated && prefs.futureTripsSwitch
        navigationMenuBinding.futureVisitsSwitch.isEnabled = activated
        //Autobackup
        navigationMenuBinding.autobackupTitle.text = getString(R.string.autobackup_label)
        navigationMenuBinding.autobackupTitle.isEnabled = activated
        navigationMenuBinding.autobackupIcon.setColorFilter(ContextCompat.getColor(this, if (activated) R.color.colorMenuItem else R.color.gray), PorterDuff.Mode.SRC_IN)
        navigationMenuBinding.autobackupSwitch.isChecked = activated && prefs.autoBackupSwitch
        navigationMenuBinding.autobackupSwitch.isEnabled = activated
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is requested on
     * older versions.
     */
    private fun requestPushPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pushNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    companion object {
        /**
         * Used both for the local receiver's filter and for the action check in MidnightReceiver.
         */
        const val ACTION_MIDNIGHT = "action_midnight"
        /**
         * Key under which overstay is kept in the saved instance state.
         */
        const val STATE_OVERSTAY = "state_overstay"
        const val VERSION_CHECK_INTERVAL: Long = 86400L // one day, in seconds
    }
}
