/*
 * Shows the org's terms, taken as HTML from the session's termsOfUse config value, in a
 * non-cancelable AlertDialog with a single accept button. The accept handler writes
 * termsOfUseVersion into the session, and there is no decline path.
 */
package fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.DialogFragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import utils.AppPreferences;

/** The org's terms of use; accepting them saves the version the user accepted. */
public class TermsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppPreferences session = AppPreferences.getInstance(requireContext());
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        // With cancel disabled, back presses and taps outside do not dismiss the dialog, so accept
        // is the only way out.
        setCancelable(false);
        return new AlertDialog.Builder(requireContext())
                .setTitle(appLevel.getLabel(R.string.terms_of_use, "terms_of_use"))
                .setMessage(Html.fromHtml(session.getConfigValue("termsOfUse")))
                .setPositiveButton(appLevel.getLabel(R.string.accept, "accept"), (dialog, which) ->
                        session.setSavedInt("termsOfUseVersion", session.getInt("termsOfUseVersion", 0)))
                .create();
    }
}
