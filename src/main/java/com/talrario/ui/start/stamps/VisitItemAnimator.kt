/*
 * Animates rows of the visit list in a RecyclerView. A row added at the bottom slides up from
 * below the screen. A row rebound in place flips each date stamp whose text changed, folding it
 * shut and open again, while the whole row shrinks and grows. Before and after each layout pass,
 * the record methods copy the row's visible texts into a VisitInfo, and `animateChange` compares
 * those two copies. `obtainHolderInfo` and `canReuseUpdatedViewHolder` must stay as they are,
 * because they make the casts to VisitInfo hold and route every change through the custom path.
 */
package com.talrario.ui.start.stamps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.talrario.R
import com.talrario.ui.view.VisitRowView
import com.talrario.utils.ScreenUtils
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException
import timber.log.Timber

/**
 * `datePattern` must match the format the stamp views display, because stamp text is parsed back
 * into a LocalDate with it.
 */
class VisitItemAnimator(private val datePattern: String) : DefaultItemAnimator() {

    override fun animateAdd(viewHolder: RecyclerView.ViewHolder): Boolean {
        val height = ScreenUtils.getScreenHeight(viewHolder.itemView.context)
        // The cast throws if the adapter ever binds any other holder type to this animator.
        with(viewHolder as VisitAdapter.VisitViewHolder) {
            // Rows appended to the bottom get the slide-in, and every other add falls back to the
            // default fade.
            if (viewHolder.isAppendingToBottom)
                runEnterAnimation(viewHolder, height)
            else
                super.animateAdd(viewHolder)
        }
        return true
    }

    private fun runEnterAnimation(holder: VisitAdapter.VisitViewHolder, height: Int) {
        // The row starts a full screen height below its slot, so it always begins off screen
        // before it eases back to 0 over 1000 ms.
        holder.itemView.translationY = (height).toFloat()
        holder.itemView.animate()
                .translationY(0F)
                .setInterpolator(DecelerateInterpolator(3.0F))
                .setDuration(1000)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        // The add must be reported as finished, or RecyclerView keeps treating the
                        // holder as animating.
                        dispatchAddFinished(holder)
                    }
                }).start()
    }


    /**
     * The animation starts at once rather than being queued, so this returns false because nothing
     * is left for `runPendingAnimations`.
     */
    override fun animateChange(oldHolder: RecyclerView.ViewHolder, newHolder: RecyclerView.ViewHolder, preInfo: ItemHolderInfo, postInfo: ItemHolderInfo): Boolean {
        // Different holders only occur if reuse is refused, and then the default cross-fade runs.
        if (oldHolder !== newHolder)
            return super.animateChange(oldHolder, newHolder, preInfo, postInfo)

        val newVisitHolder = newHolder as VisitAdapter.VisitViewHolder
        val visitRowView = newVisitHolder.itemView as VisitRowView
        val entryStampView = visitRowView.entryStampView
        val exitStampView = visitRowView.exitStampView

        val preVisitInfo = preInfo as VisitInfo
        val oldEntry = preVisitInfo.entryDate
        val oldExit = preVisitInfo.exitDate

        val postVisitInfo = postInfo as VisitInfo
        val newEntry = postVisitInfo.entryDate
        val newExit = postVisitInfo.exitDate

        var entryAnim: AnimatorSet? = null
        // Each changed stamp folds to zero width in 300 ms, swaps its text while invisible, then
        // unfolds in 300 ms, for 600 ms in total.
        if (oldEntry != newEntry) {
            val animBottomFold = ObjectAnimator.ofFloat(entryStampView, "scaleX", 0f)
            animBottomFold.apply {
                duration = 300
                interpolator = AccelerateInterpolator()
                addListener(object : AnimatorListenerAdapter() {

                    override fun onAnimationStart(animation: Animator) {
                        // The old text is set again at the start because the view may already be
                        // bound to the new data.
                        entryStampView.update(oldEntry!!, null, preVisitInfo.isFutureEntry, false)
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        entryStampView.update(newEntry!!, null, postVisitInfo.isFutureEntry, false)
                    }
                })
            }


            val animUnfold = ObjectAnimator.ofFloat(entryStampView, "scaleX", 1f)
            animUnfold.apply {
                duration = 300
                interpolator = DecelerateInterpolator()
            }

            entryAnim = AnimatorSet()
            entryAnim.playSequentially(animBottomFold, animUnfold)
        }

        var exitAnim: AnimatorSet? = null
        if (oldExit != newExit) {
            val animBottomFold = ObjectAnimator.ofFloat(exitStampView, "scaleX", 0f)
            animBottomFold.apply {
                duration = 300
                interpolator = AccelerateInterpolator()
                addListener(object : AnimatorListenerAdapter() {

                    override fun onAnimationStart(animation: Animator) {
                        // A missing exit date is shown with the unfinished placeholder string.
                        val text = oldExit ?: exitStampView.context.getString(R.string.unfinished_date)
                        exitStampView.update(text, null, preVisitInfo.isFutureExit, false)
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        val text = newExit ?: exitStampView.context.getString(R.string.unfinished_date)
                        exitStampView.update(text, null, postVisitInfo.isFutureExit, false)
                    }
                })
            }


            val animUnfold = ObjectAnimator.ofFloat(exitStampView, "scaleX", 1f)
            animUnfold.apply {
                duration = 300
                interpolator = DecelerateInterpolator()
            }

            exitAnim = AnimatorSet()
            exitAnim.playSequentially(animBottomFold, animUnfold)
        }

        val animSet = AnimatorSet()
        // Only the outer set reports the change as finished, so the stamp sets must stay nested
        // inside it.
        animSet.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                dispatchAnimationFinished(newVisitHolder)
            }
        })

        // The row dips to 90% and returns, taking 300 + 300 ms, which matches the 600 ms stamp
        // flip that runs beside it.
        val shrink = ObjectAnimator.ofPropertyValuesHolder(visitRowView,
                PropertyValuesHolder.ofFloat("scaleX", 0.9f),
                PropertyValuesHolder.ofFloat("scaleY", 0.9f))
        shrink.duration = 300
        val grow = ObjectAnimator.ofPropertyValuesHolder(visitRowView,
                PropertyValuesHolder.ofFloat("scaleX", 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f))
        grow.duration = 300
        val shrinkAndGrow = AnimatorSet()
        shrinkAndGrow.playSequentially(shrink, grow)

        // When neither date differs, no branch matches and the set starts with no children.
        when {
            entryAnim != null && exitAnim != null -> animSet.playTogether(shrinkAndGrow, entryAnim, exitAnim)
            entryAnim != null -> animSet.playTogether(shrinkAndGrow, entryAnim)
            exitAnim != null -> animSet.playTogether(shrinkAndGrow, exitAnim)
        }
        animSet.startDelay = 200
        animSet.start()
        return false
    }

    /**
     * Returning true makes RecyclerView hand the same holder to `animateChange` as both old and
     * new.
     */
    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean = true

    override fun recordPreLayoutInformation(state: RecyclerView.State, viewHolder: RecyclerView.ViewHolder, changeFlags: Int, payloads: List<Any>): ItemHolderInfo {
        return if (viewHolder is VisitAdapter.VisitViewHolder) {
            // The superclass fills the bounds into the object from `obtainHolderInfo`, which is
            // why this cast to VisitInfo works.
            val info = super.recordPreLayoutInformation(state, viewHolder, changeFlags, payloads) as VisitInfo
            getItemHolderInfo(viewHolder, info)
        } else
            super.recordPreLayoutInformation(state, viewHolder, changeFlags, payloads)
    }

    override fun recordPostLayoutInformation(state: RecyclerView.State, viewHolder: RecyclerView.ViewHolder): ItemHolderInfo {
        return if (viewHolder is VisitAdapter.VisitViewHolder) {
            val info = super.recordPostLayoutInformation(state, viewHolder) as VisitInfo
            getItemHolderInfo(viewHolder, info)
        } else
            super.recordPostLayoutInformation(state, viewHolder)
    }

    /**
     * The snapshot is read back from what the row currently displays, not from adapter data.
     */
    private fun getItemHolderInfo(viewHolder: VisitAdapter.VisitViewHolder, info: VisitInfo): ItemHolderInfo {
        val visitRowView = viewHolder.itemView as VisitRowView

        info.entryDate = visitRowView.entryStampView.entryDate.text.toString()
        info.exitDate = visitRowView.exitStampView.exitDate.text.toString()
        info.title = visitRowView.visitTitle.text.toString()

        try {
            val dateFormatter = DateTimeFormatter.ofPattern(datePattern)
            // A date is marked as future only if it is strictly after today.
            info.isFutureEntry = LocalDate.parse(info.entryDate, dateFormatter).isAfter(LocalDate.now())

            // The "..." exit text is not parsed, so `isFutureExit` keeps its default false.
            if (info.exitDate != "...")
                info.isFutureExit = LocalDate.parse(info.exitDate, dateFormatter).isAfter(LocalDate.now())

        } catch (ex: DateTimeParseException) {
            Timber.e(ex, "Error parsing date")
        }
        return info
    }

    override fun obtainHolderInfo(): ItemHolderInfo {
        // A fresh instance is returned on each call, so flags from one layout never carry into the
        // next.
        return VisitInfo()
    }

    /**
     * The fields hold the displayed stamp and title texts and their future-date flags for one
     * layout pass.
     */
    inner class VisitInfo : ItemHolderInfo() {
        var entryDate: String? = null
        var exitDate: String? = null
        var title: String? = null
        var isFutureEntry: Boolean = false
        var isFutureExit: Boolean = false
    }
}
