/*
 * Gates an action behind a password prompt. newInstance stores a cancel callback and a required
 * pass callback in plain fields. The IME Done or Search action, a hardware Enter press and the
 * positive button all lead to onPositiveButtonClick, which compares the typed text with the admin
 * constant. On a match the dialog is dismissed and the pass callback runs. On a mismatch an error
 * alert appears over the dialog, which stays open for another try.
 */
package com.fenletor.gobot_temi.scene.settings

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.fenletor.gobot_temi.R

import java.lang.ref.WeakReference

class PasswordDialogFragment : DialogFragment() {

    companion object {
        /**
         * The callbacks live only in fields, not in arguments, so an instance built another way,
         * including one the framework recreates, has none.
         */
        fun newInstance(onCancel: (() -> Unit)?, onPass: (() -> Unit)) = PasswordDialogFragment().apply {
            onCancelCompletion = onCancel
            onPassCompletion = onPass
        }

        // Admin password
        private const val ADMIN_PASSWORD = "5889"
    }

    private var onPassCompletion: (() -> Unit)? = null
    private var onCancelCompletion: (() -> Unit)? = null

    private lateinit var passwordField: EditText

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        activity?.let { activity ->
            val dialogFragmentRef = WeakReference<PasswordDialogFragment>(this)
            val builder = AlertDialog.Builder(activity)

            val inflater = activity.layoutInflater
            val layout = inflater.inflate(R.layout.fragment_password_dialog, null)

            passwordField = layout.findViewById(R.id.editText_passwordDialogFragment_password)
            passwordField.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    // Only Search and Done submit. Other actions return false so default editor
                    // handling continues.
                    EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE -> {
                        dialogFragmentRef.get()?.onPositiveButtonClick()
                        return@OnEditorActionListener true
                    }
                }
                false
            })
            passwordField.setOnKeyListener { _, keyCode, event ->
                if ((event != null) && (event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    dialogFragmentRef.get()?.onPositiveButtonClick()
                    return@setOnKeyListener true
                }
                false
            }

            // The positive button gets a null listener here. Its real listener is set in the show
            // listener, so a click does not auto-dismiss the dialog on a wrong password.
            builder.setView(layout)
                .setNegativeButton(R.string.passwordDialogFragment_negativeButton_title) { _, _ ->
                    dialogFragmentRef.get()?.onNegativeButtonClick()
                }
                .setPositiveButton(R.string.passwordDialogFragment_positiveButton_title, null)

            // Create the AlertDialog object and return it
            val buttonTextSize = activity.resources.getDimension(R.dimen.passwordDialogFragment_button_textSize)
            val dialog = builder.create()
            val dialogReference = WeakReference(dialog)
            // Touching outside does not close the dialog, so only the buttons or a cancel can
            // leave it.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setOnShowListener {
                dialogReference.get()?.let { dialog ->
                    // Change cancel button text size
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).textSize = buttonTextSize
                    // Change positive button text size
                    val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    positiveButton.textSize = buttonTextSize
                    positiveButton.setOnClickListener {
                        dialogFragmentRef.get()?.onPositiveButtonClick()
                    }
                }
            }
            return dialog
        }
        // This is reached only when the fragment has no activity.
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // Without a pass callback, entering the password would lead nowhere, so the dialog closes
        // as soon as it starts.
        if (onPassCompletion == null) dismiss()
    }

    override fun onPause() {
        super.onPause()
        // The keyboard is hidden whenever the fragment pauses, so it does not stay up over the
        // next screen.
        hidePasswordFieldKeyboard()
    }

    fun onNegativeButtonClick() {
        hidePasswordFieldKeyboard()
        onCancelCompletion?.invoke()
    }

    fun onPositiveButtonClick() {
        val inputPassword = passwordField.text.toString()
        // The field is cleared before comparing, so every retry starts from an empty entry.
        passwordField.text.clear()
        when (inputPassword) {
            ADMIN_PASSWORD -> onPasswordMatchAdminPassword()
            else -> onPasswordIsNotMatch()
        }
    }

    // *** Private API ***

    private fun onPasswordMatchAdminPassword() {
        // Dismissing first means the pass callback runs after the prompt has been asked to close.
        dismiss()
        onPassCompletion?.invoke()
    }

    /**
     * Returns the activity, or null without showing anything. The error message text reuses the
     * button text size.
     */
    private fun onPasswordIsNotMatch() =
        activity?.also { activity ->
            val alertDialog = AlertDialog.Builder(activity)
                .setMessage(R.string.passwordDialogFragment_incorrectPassword_message)
                .setPositiveButton(R.string.passwordDialogFragment_positiveButton_title, null)
                .create()
            val alertDialogRef = WeakReference(alertDialog)
            val buttonTextSize = activity.resources.getDimension(R.dimen.passwordDialogFragment_button_textSize)
            alertDialog.setOnShowListener {
                // Set text size
                alertDialogRef.get()?.let { dialog ->
                    (dialog.findViewById<TextView>(android.R.id.message) as TextView).textSize = buttonTextSize
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).textSize = buttonTextSize
                }
            }
            alertDialog.show()
        }

    /**
     * The keyboard is hidden only when the input method is currently accepting text, using the
     * password field's window token.
     */
    private fun hidePasswordFieldKeyboard() =
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).let { imm ->
            if (imm.isAcceptingText) imm.hideSoftInputFromWindow(passwordField.windowToken, 0)
        }

}
