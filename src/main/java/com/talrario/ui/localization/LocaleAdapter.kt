/*
 * Binds LocaleManager.SupportedLanguages entries to rows with an icon and a label and sends a tap
 * on a row to LanguageActivity.changeLanguage with that entry's value. setData replaces the whole
 * list and redraws every row, and each ViewHolder sets the text alignment anew on every bind.
 */
package com.talrario.ui.localization

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrario.databinding.ItemLocaleBinding
import com.talrario.utils.LocaleManager

class LocaleAdapter(private val mActivity: LanguageActivity)
    : RecyclerView.Adapter<LocaleAdapter.ViewHolder>() {

    /**
     * Assigning this directly does not notify the adapter, so setData is the way to change it with
     * a redraw.
     */
    var locales: List<LocaleManager.SupportedLanguages> = emptyList()

    fun setData(locales: List<LocaleManager.SupportedLanguages>) {
        this.locales = locales
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // The row is inflated without a parent, so the layout params below are set by hand to fill
        // the width.
        val binding = ItemLocaleBinding.inflate(layoutInflater)

        binding.root.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT)

        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return locales.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val locale = locales[position]

        // The click reads locales[position] when it fires, not the captured locale, so the two
        // agree only while the list stays unchanged.
        holder.binding.languageItem.setOnClickListener {
            mActivity.changeLanguage(locales[position].value)
        }

        holder.bind(locale)
    }

    class ViewHolder(val binding: ItemLocaleBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(locale: LocaleManager.SupportedLanguages) {

            binding.languageIcon.setImageResource(locale.icon)
            binding.languageText.text = locale.description

            // For "ar" the label is aligned to the end edge, which is the right side in a
            // left-to-right layout. The else branch resets the alignment because recycled holders
            // would otherwise keep it.
            if (locale.value == "ar") {
                binding.languageText.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            } else {
                binding.languageText.gravity = Gravity.CENTER_VERTICAL
            }

        }
    }
}
