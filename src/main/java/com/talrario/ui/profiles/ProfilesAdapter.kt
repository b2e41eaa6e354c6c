/*
 * Backs a RecyclerView of user profiles in which each row has a select button, an editable name
 * and an add/remove button, and the selected profile's name is shown in profilesTitle.
 * setUserprofiles supplies the list. The first call inserts it whole, later calls diff against it,
 * and the inner view holder then changes that same list in place when rows are selected, renamed,
 * added or deleted. A row with an empty name is the add row: its action button is tagged "add" and
 * becomes a "remove" button once a name is committed. Changes are written through DataRepository
 * with background tasks. A deletion is first temporary, then either undone or made permanent,
 * depending on the undo snackbar.
 */
package com.talrario.ui.profiles

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.talrario.R
import com.talrario.data.DataRepository
import com.talrario.data.entity.Userprofile
import com.talrario.ui.start.StartActivity
import com.talrario.ui.start.listeners.EditKeyListener
import com.talrario.utils.NameValidator

class ProfilesAdapter(
        activity: Activity,
        recyclerView: RecyclerView,
        repo: DataRepository
) : RecyclerView.Adapter<ProfilesAdapter.ProfileViewHolder>() {

    /**
     * Must be assigned before a selected row is bound or renamed, since onBindViewHolder and
     * onFocusChange dereference it with !!.
     */
    var profilesTitle: TextView? = null

    /**
     * The cast runs at construction, so any activity that is not a StartActivity throws here.
     */
    private var mActivity: StartActivity = activity as StartActivity
    /**
     * Null until the first setUserprofiles call; getItemCount and the holder use !!, so the list
     * must be set before the adapter is queried.
     */
    private var mUserprofiles: MutableList<Userprofile>? = null
    private var mRecyclerView: RecyclerView = recyclerView
    private var mRepo: DataRepository = repo

    fun setUserprofiles(userprofiles: MutableList<Userprofile>) {
        if (mUserprofiles == null) {
            mUserprofiles = userprofiles
            notifyItemRangeInserted(0, userprofiles.size)
        } else {
            // calculateDiff runs synchronously and its callbacks read mUserprofiles as the old
            // list, so the field may only be replaced after it returns.
            val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int {
                    return mUserprofiles!!.size
                }

                override fun getNewListSize(): Int {
                    return userprofiles.size
                }

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val (id, name) = userprofiles[newItemPosition]
                    val (oldId, oldName) = mUserprofiles!![oldItemPosition]
                    // A row with a null old id has never been stored, so it is matched by name; an
                    // old unsaved blank row and a new blank row with id 7 count as the same item.
                    return if (oldId == null) name == oldName else id == oldId
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val userprofile = userprofiles[newItemPosition]
                    val (_, name, isSelected) = userprofile
                    val (_, oldName, oldSelected) = mUserprofiles!![oldItemPosition]
                    // Only selection and name decide whether a row must be rebound.
                    return isSelected == oldSelected &&
                            name == oldName
                }
            })

            mUserprofiles = userprofiles
            diff.dispatchUpdatesTo(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_row, parent, false)
        return ProfileViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        val userprofile = mUserprofiles!![position]
        val name = userprofile.name

        // Rebinding a selected row also refreshes the title, which is how handleSelect keeps the
        // title current.
        if (userprofile.isSelected) {
            holder.profileSelect.setImageResource(R.drawable.ic_check_square_white_24dp)
            profilesTitle!!.text = name
        } else {
            holder.profileSelect.setImageResource(R.drawable.ic_uncheck_square_white_24dp)
        }

        holder.profileEdit.setText(name)

        // The tag, not the rotation, is what onClick and onFocusChange check to tell the add row
        // from a stored profile.
        if (name.isNotEmpty()) {
            holder.profileAction.rotation = 45f
            holder.profileAction.tag = "remove"
        } else {
            holder.profileAction.rotation = 0f
            holder.profileAction.tag = "add"
        }
    }

    override fun getItemCount(): Int {
        return mUserprofiles!!.size
    }

    inner class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnFocusChangeListener {
        var profileSelect: ImageButton
        var profileEdit: ProfileEditText
        var profileAction: ProfileActionButton

        /**
         * The edit text and action button are linked both ways, so focus loss can read the
         * button's tag and the add path can reach the typed text.
         */
        init {
            profileSelect = view.findViewById(R.id.profile_select)
            profileSelect.setOnClickListener(this)
            profileEdit = view.findViewById(R.id.profile_edit)
            profileEdit.onFocusChangeListener = this
            profileEdit.setOnKeyListener(EditKeyListener())
            profileAction = view.findViewById(R.id.profile_action)
            profileAction.setOnClickListener(this)
            profileEdit.actionButton = profileAction
            profileAction.editText = profileEdit
        }

        override fun onClick(view: View) {
            val position = absoluteAdapterPosition

            if (view.id == profileSelect.id) {
                handleSelect(position)
            } else {
                // Any click not on the select button is taken as coming from the action button,
                // the only other view given this listener.
                val actionButton = view as ProfileActionButton

                if (actionButton.tag == "add") {
                    handleAddClick(actionButton)
                } else {
                    handleDeletion(actionButton)
                }
            }
        }

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // Edits are committed only when focus leaves the field.
            if (!hasFocus) {
                mActivity.hideKeyboard()
                val index = absoluteAdapterPosition
                if (index == RecyclerView.NO_POSITION) {
                    return
                }

                val userprofile = mUserprofiles!![index]
                val editText = v as EditText
                // Trimming with it <= ' ' strips spaces and control characters at both ends, so "
                // Anna " becomes "Anna".
                val trimmedName = editText.text
                        .toString()
                        .trim { it <= ' ' }

                // A blank entry is undone by restoring the stored name, which for the add row is
                // still empty.
                if (trimmedName.isEmpty()) {
                    editText.setText(userprofile.name)
                } else {
                    // The row's own index is left out, so keeping an unchanged name does not clash
                    // with itself.
                    val uniqueName = NameValidator.getUniqueUserName(trimmedName, getExistingNames(index))
                    userprofile.name = uniqueName

                    if (userprofile.isSelected) {
                        profilesTitle!!.text = uniqueName
                    }

                    val profileEdit = v as ProfileEditText
                    val actionButton = profileEdit.actionButton
                    // On the add row nothing is saved here; handleAddition selects the row, and
                    // handleSelect saves it together with the previously selected profile.
                    if (actionButton!!.tag == "add") {
                        handleAddition(index, actionButton)
                    } else {
                        val saveUserTask = SaveUserprofileTask(mRepo, userprofile)
                        saveUserTask.execute()
                    }
                }
            }
        }

        private fun handleSelect(newSelectedIndex: Int) {
            val user = mUserprofiles!![newSelectedIndex]
            val nameLength = user.name.length
            val isSelected = user.isSelected

            // Reselecting the current row or selecting a blank row does nothing.
            if (isSelected || nameLength <= 0) {
                return
            }

            val oldUser = mUserprofiles!![selectedUserIndex]
            oldUser.isSelected = false
            user.isSelected = true
            // Every row is rebound because two rows changed and the title may need updating.
            notifyDataSetChanged()

            val saveUserprofilesTask = SaveUserprofileTask(mRepo, listOf(oldUser, user))

            saveUserprofilesTask.execute()
        }

        private fun handleDeletion(button: ImageButton) {
            val index = absoluteAdapterPosition
            if (index == RecyclerView.NO_POSITION) {
                return
            }

            // The row leaves the list at once, but the repository only marks it temporarily
            // deleted until the snackbar is dismissed.
            val deletedUser = mUserprofiles!![index]
            mUserprofiles!!.remove(deletedUser)
            notifyItemRemoved(index)

            val tempDeleteUserTask = TempDeleteUserprofileTask(mRepo, deletedUser)
            tempDeleteUserTask.execute()

            // isSelected stays set on the deleted profile, so the undo action can tell it was the
            // selected one.
            val wasSelected = deletedUser.isSelected
            var nameChanged = false

            if (wasSelected) {
                // The deleted row is already gone, so this finds the first remaining unselected
                // row, which becomes the new selection.
                val firstUnselectedIndex = firstUnselectedUserIndex
                val firstUnselected = mUserprofiles!![firstUnselectedIndex]
                val name = firstUnselected.name

                // A blank promoted row gets the default label, and nameChanged lets undo blank it
                // again.
                if (name.isEmpty()) {
                    val defaultLabel = mActivity.getString(R.string.default_profile)
                    firstUnselected.name = defaultLabel
                    nameChanged = true
                }

                firstUnselected.isSelected = true
                notifyItemChanged(firstUnselectedIndex)
                val saveUserTask = SaveUserprofileTask(mRepo, firstUnselected)
                saveUserTask.execute()
            }

            showUndoSnackbar(index, deletedUser, nameChanged)
        }

        private fun handleAddition(position: Int, actionButton: ProfileActionButton) {
            val editText = actionButton.editText
            val trimmedName = editText!!.text
                    .toString()
                    .trim { it <= ' ' }

            if (trimmedName.isEmpty()) {
                return
            }

            // The 45 degree turn matches how onBindViewHolder shows named rows, and the new tag
            // makes later clicks delete.
            actionButton
                    .animate()
                    .rotation(45f)
                    .setInterpolator(AccelerateDecelerateInterpolator())
            actionButton.tag = "remove"

            // When reached from onFocusChange the field has already lost focus, so no second focus
            // change fires.
            if (editText.hasFocus()) {
                editText.clearFocus()
            }

            handleSelect(position)
        }

        private fun handleAddClick(button: ProfileActionButton) {
            val editText = button.editText
            // Clearing focus fires onFocusChange, which performs the addition; an unfocused field
            // does nothing.
            if (editText!!.hasFocus()) {
                editText.clearFocus()
            }
        }

        private val selectedUserIndex: Int
            get() {
                // Returns the first selected index, or -1 when none is selected.
                for ((i, u) in mUserprofiles!!.withIndex()) {
                    if (u.isSelected) {
                        return i
                    }
                }

                return -1
            }

        private val firstUnselectedUserIndex: Int
            get() {
                // Returns the first unselected index, or -1 when every row is selected.
                for ((i, u) in mUserprofiles!!.withIndex()) {
                    if (!u.isSelected) {
                        return i
                    }
                }

                return -1
            }

        private fun getExistingNames(position: Int): ArrayList<String> {
            val result = ArrayList<String>()
            mUserprofiles!!.withIndex()
                    .filter { it.index != position }
                    .forEach { result.add(it.value.name) }

            return result
        }

        private fun showUndoSnackbar(deletedIndex: Int, deletedUserprofile: Userprofile, shouldCleanupName: Boolean) {
            val contentView = mActivity.findViewById<View>(R.id.navigation)
            val messageSuffix = " " + mActivity.getString(R.string.profile_deleted)
            // Snackbar also dismisses after its action runs, so this flag is what stops an undone
            // profile from being deleted for good in onDismissed.
            var restored = false
            val snackbar = Snackbar
                    .make(contentView,
                            deletedUserprofile.name + messageSuffix,
                            10000)
                    .setActionTextColor(Color.CYAN)
                    .setAction(mActivity.getString(R.string.undo_text)) { view ->
                        if (deletedUserprofile.isSelected) {
                            // The profile promoted in the deleted one's place is deselected again,
                            // and its name is blanked if the deletion gave it the default label.
                            val selectedIndex = selectedUserIndex
                            val firstSelected = mUserprofiles!![selectedIndex]
                            firstSelected.isSelected = false

                            if (shouldCleanupName) {
                                firstSelected.name = ""
                            }

                            val saveUserTask = SaveUserprofileTask(mRepo, firstSelected)
                            saveUserTask.execute()
                            notifyItemChanged(selectedIndex)
                        }

                        // The reinserted profile still has isSelected set, so it becomes the
                        // selected row again at its old index.
                        mUserprofiles!!.add(deletedIndex, deletedUserprofile)
                        notifyItemInserted(deletedIndex)

                        restored = true
                        val undoTempDeleteUserTask = UndoTempDeleteUserprofileTask(mRepo, deletedUserprofile)
                        undoTempDeleteUserTask.execute()
                        mActivity.snackbar = null

                        val recoverSnackbar = Snackbar.make(mActivity.findViewById<View>(R.id.navigation),
                                deletedUserprofile.name + " " + mActivity.getString(R.string.profile_restored),
                                Snackbar.LENGTH_SHORT)

                        // After the restore, the blank add row padded in at index 2 is dropped; a
                        // stored profile there stays.
                        if (mUserprofiles!!.size > 2 && mUserprofiles!![2].id == null) {
                            mUserprofiles!!.removeAt(2)
                            notifyItemRemoved(2)
                        }

                        view.postDelayed({ recoverSnackbar.show() },
                                200)

                    }.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        // Without Undo the profile marked for deletion is removed for good.
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            // Timeouts, swipes and replacement by another snackbar also count as
                            // dismissal without Undo.
                            if (!restored) DeleteUserprofileTask(mRepo, deletedUserprofile).execute()
                        }
                    })
            mActivity.snackbar = snackbar

            snackbar.show()
        }
    }
}
