/*
 * Shows a full-screen tutorial overlay that highlights either a circle or a rounded rectangle on
 * screen and places a message and button next to it. The companion's newInstance overloads put the
 * text ids and one highlight shape into the arguments. onCreateView reads them, shifts the shape
 * up by the status bar height and binds the texts. onResume hands the shape to the focus view and
 * posts setHint, which puts the message below the shape, or above it when there is not enough
 * room. After a restore the dialog dismisses itself.
 */
package com.talrario.ui.start

import android.graphics.Point
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.talrario.R
import com.talrario.databinding.TutorialDialogBinding

class TutorialDialog : DialogFragment() {

    private lateinit var binding: TutorialDialogBinding
    /**
     * String resource ids taken from the arguments; they stay -1 until onCreateView reads them.
     */
    private var tutorialText: Int = -1
    private var buttonText: Int = -1
    private var highlightCircleCenter: Point? = null
    /**
     * When the arguments hold a rectangle, it takes precedence and highlightCircleCenter stays
     * null.
     */
    private var highlightRectangle: RectF? = null
    /**
     * The circle radius for a circle highlight, or the corner radius for a rectangle highlight.
     */
    private var radius = 0

    /**
     * Called only from the button's click handler, just before the dialog dismisses itself.
     */
    private var dialogCloseHandler: TutorialDialogCloseListener? = null

    fun setTutorialDialogCloseListener(listener: TutorialDialogCloseListener?) {
        dialogCloseHandler = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.TutorialDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = TutorialDialogBinding.inflate(inflater, container, false)

        val args = requireArguments()
        tutorialText = args.getInt(ARGS_TUTORIAL_TEXT)
        buttonText = args.getInt(ARGS_BUTTON_TEXT)
        // API 33 and later use the typed getParcelable overload; older releases fall back to the
        // untyped call.
        highlightRectangle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable(ARGS_RECTANGLE, RectF::class.java)
        } else {
            args.getParcelable(ARGS_RECTANGLE)
        }

        // Each newInstance overload stores exactly one shape, so this branch reads the radius key
        // that goes with that shape.
        if (highlightRectangle != null) {
            radius = args.getInt(ARGS_RECTANGLE_EDGE)
        } else {
            highlightCircleCenter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable(ARGS_CIRCLE_CENTER, Point::class.java)
            } else {
                args.getParcelable(ARGS_CIRCLE_CENTER)
            }
            radius = args.getInt(ARGS_CIRCLE_RADIUS)
        }

        // onSaveInstanceState always writes true, so a recreated dialog dismisses itself and skips
        // the coordinate shift below.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(STATE_DISMISS))
                dismiss()
        } else {
            // convert rectangle points for focus area
            if (highlightRectangle != null) {
                // Moves the highlight from screen coordinates into the dialog's content area; for
                // example, a top of 300 with a 63 px status bar becomes 237.
                highlightRectangle!!.top -= statusBarHeight.toFloat()
                highlightRectangle!!.bottom -= statusBarHeight.toFloat()
            } else {
                highlightCircleCenter!!.y -= statusBarHeight
            }
        }

        // set text
        binding.tutorialMessage.text = getString(tutorialText)
        binding.btnGotIt.text = getString(buttonText)

        // set callback
        binding.btnGotIt.setOnClickListener {
            // The listener runs before dismiss, so it is called while the dialog is still
            // attached.
            dialogCloseHandler?.onTutorialDialogClosed()
            dismiss()
        }

        return binding.root
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog
        if (dialog != null) {
            // The window is stretched to fill the screen so the overlay and the hint margins cover
            // the whole display.
            val window = dialog.window!!
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onResume() {
        super.onResume()

        val binding = binding

        val rect = highlightRectangle
        if (rect != null) {
            binding.focusArea.setRoundRect(rect, radius)
            // Posting to the main looper defers setHint until after the current message, so the
            // text and button can be laid out before their heights are read.
            Handler(Looper.getMainLooper()).post {
                setHint(
                    rect.top.toInt(), rect.bottom.toInt(), binding.tutorialMessage,
                    binding.btnGotIt
                )
            }
        }

        val center = highlightCircleCenter
        if (center != null) {
            binding.focusArea.setCircle(center, radius)
            Handler(Looper.getMainLooper()).post {
                setHint(
                    center.y - radius,
                    center.y + radius,
                    binding.tutorialMessage,
                    binding.btnGotIt
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Always marks the instance for dismissal, so no recreated tutorial stays on screen.
        outState.putBoolean(STATE_DISMISS, true)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (tag != null) {
            try {
                // With a tag, the dialog is shown only when no fragment with that tag exists,
                // which prevents duplicates. Any exception thrown while showing is ignored, and
                // the dialog then does not appear. Without a tag, the dialog is always shown.
                if (manager.findFragmentByTag(tag) == null) {
                    super.show(manager, tag)
                }
            } catch (ignored: Exception) {
            }
        } else {
            super.show(manager, tag)
        }
    }

    /**
     * Picks the message position from the highlight's pixel bounds and the measured text and
     * button heights, then makes both views visible.
     */
    private fun setHint(focusTop: Int, focusBottom: Int, text: TextView, button: Button) {
        val resources = requireActivity().resources
        val tutorialAndCardPadding = 25f
        // The pixel size of one dp, used to scale the fixed dp paddings below.
        val pixel = TypedValue
            .applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1f,
                resources.displayMetrics
            )
        val viewHeight = resources.displayMetrics.heightPixels
        val textHeight = text.height
        val buttonHeight = button.height
        // A 50 dp gap; at density 2 it is 100 px.
        val paintAreaHeight = (50 * pixel).toInt()

        // At density 2 with focusBottom 400, text 120, button 96 and gap 100, the sum is 716. That
        // fits within a 1920 px screen minus a 48 px status bar, so the text goes below the shape
        // with topMargin 400 + 50 = 450.
        if (focusBottom + textHeight + buttonHeight + paintAreaHeight <= viewHeight - statusBarHeight) {
            val paramsText: RelativeLayout.LayoutParams =
                text.layoutParams as RelativeLayout.LayoutParams
            paramsText.topMargin = focusBottom + (tutorialAndCardPadding * pixel).toInt()
            paramsText.leftMargin = (15 * pixel).toInt()
            paramsText.rightMargin = paramsText.leftMargin
        } else {
            val paramsText: RelativeLayout.LayoutParams =
                text.layoutParams as RelativeLayout.LayoutParams
            // Otherwise the message is placed above the shape: with focusTop 1500 and the same
            // sizes, topMargin is 1500 − 96 − 100 − 120 = 1184.
            paramsText.topMargin = focusTop - buttonHeight - paintAreaHeight - textHeight
            paramsText.leftMargin = (15 * pixel).toInt()
            paramsText.rightMargin = paramsText.leftMargin
        }
        text.visibility = View.VISIBLE
        button.visibility = View.VISIBLE
        // The margins were changed in place on the existing LayoutParams, so a new layout pass is
        // requested to apply them.
        text.requestLayout()
    }

    // get height of status bar
    private val statusBarHeight: Int
        get() {
            // Looks up the platform's status_bar_height dimension by name; the result is 0 when
            // the identifier is not found.
            var result = 0
            val resourceId = requireActivity().resources
                .getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = requireActivity().resources.getDimensionPixelSize(resourceId)
            }
            return result
        }

    companion object {
        private const val ARGS_TUTORIAL_TEXT = "args_tutorial_text"
        private const val ARGS_BUTTON_TEXT = "args_button_text"
        private const val ARGS_CIRCLE_CENTER = "args_circle_center"
        private const val ARGS_CIRCLE_RADIUS = "args_circle_radius"
        private const val ARGS_RECTANGLE = "args_rectangle"
        private const val ARGS_RECTANGLE_EDGE = "args_rectangle_edge"
        private const val STATE_DISMISS = "state_dismiss"

        /**
         * @param tutorialText - message text for the card
         * @param buttonText - button text for the card
         * @param circleCenter - point for center position to focus on
         * @param circleRadius - radius of the focus area
         */
        fun newInstance(
            tutorialText: Int,
            buttonText: Int,
            circleCenter: Point,
            circleRadius: Int
        ): TutorialDialog {
            // Stores only the circle keys, so onCreateView reads the circle branch.
            val tutorialDialog = TutorialDialog()

            val args = Bundle()
            args.putInt(ARGS_TUTORIAL_TEXT, tutorialText)
            args.putInt(ARGS_BUTTON_TEXT, buttonText)
            args.putInt(ARGS_CIRCLE_RADIUS, circleRadius)
            args.putParcelable(ARGS_CIRCLE_CENTER, circleCenter)
            tutorialDialog.arguments = args

            return tutorialDialog
        }

        /**
         * @param tutorialText - message text for the card
         * @param buttonText - button text for the card
         * @param rectangle - rectangle to highlight
         * @param edgeRadius - corner radius of the highlighted rectangle
         */
        fun newInstance(
            tutorialText: Int,
            buttonText: Int,
            rectangle: RectF,
            edgeRadius: Int
        ): TutorialDialog {
            // Stores only the rectangle keys; in onCreateView a rectangle is read before any
            // circle.
            val tutorialDialog = TutorialDialog()

            val args = Bundle()
            args.putInt(ARGS_TUTORIAL_TEXT, tutorialText)
            args.putInt(ARGS_BUTTON_TEXT, buttonText)
            args.putParcelable(ARGS_RECTANGLE, rectangle)
            args.putInt(ARGS_RECTANGLE_EDGE, edgeRadius)
            tutorialDialog.arguments = args

            return tutorialDialog
        }
    }
}
