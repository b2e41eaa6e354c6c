/*
 * Shows the current language above a list of the supported ones and applies the one tapped.
 * LocaleAdapter calls back into changeLanguage, which records the choice with the tracker, stores
 * it through LocaleManager, returns RESULT_OK to the caller and closes the screen.
 */
package com.talrario.ui.localization

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.talrario.R
import com.talrario.Tracker
import com.talrario.databinding.ActivityLanguageBinding
import com.talrario.ui.BaseActivity
import com.talrario.utils.LocaleManager

import org.koin.android.ext.android.getKoin

class LanguageActivity : BaseActivity() {

    private val binding by lazy { ActivityLanguageBinding.inflate(layoutInflater) }
    /**
     * Koin resolves the tracker lazily on first access, which here is only inside changeLanguage.
     */
    private val tracker: Tracker by lazy { getKoin().get() }

    companion object {
        fun newIntent(context: Context) = Intent(context, LanguageActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        setSupportActionBar(binding.languageToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Clearing the title leaves the toolbar with only the up arrow and no activity label.
        supportActionBar?.title = null

        val adapter = LocaleAdapter(this)
        val selectedLanguage = LocaleManager.SupportedLanguages.current()

        binding.list.layoutManager = LinearLayoutManager(applicationContext)
        // Tells the RecyclerView that its own size does not change as items change, which lets it
        // skip relayout of itself.
        binding.list.setHasFixedSize(true)
        binding.list.adapter = adapter

        binding.appLanguageLabel.text = getString(R.string.app_language_label)
        binding.selectedLanguage.text = selectedLanguage.description

        // The list is filled last, after the adapter is attached, so notifyDataSetChanged in
        // setData draws the rows straight away.
        adapter.setData(LocaleManager.SupportedLanguages.available())
    }

    /**
     * Up behaves the same as back, and returning true marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Coming into view uses the slide-in-right and slide-out-left animations, and onPause
        // swaps them for the reverse direction when leaving.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * setResult must run before finish so the caller receives RESULT_OK. The tracker is told
     * before LocaleManager switches the locale.
     */
    fun changeLanguage(selectedLocale: String) {
        tracker.trackLanguageChange(selectedLocale)
        LocaleManager.setNewLocale(applicationContext, selectedLocale)
        setResult(Activity.RESULT_OK)
        finish()
    }

}
