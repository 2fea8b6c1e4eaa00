/*
 * Subclass of SignInFragment that does the view binding, click wiring and menu dispatch described
 * by its parent's annotations. onCreateView takes the view from the superclass, or inflates it,
 * and keeps it in contentView_. onViewCreated then looks up each annotated view in that view,
 * attaches the forgot-password click listener and only after that calls onInjected, so that method
 * always sees bound fields. Menu selections go through onOptionsItemSelected, which maps each item
 * id to one handler. FragmentBuilder_ creates instances with an empty argument bundle.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import by.obtevan.gifstory.R;

import com.actionbarsherlock.view.MenuItem;

public final class SignInFragment_
    extends SignInFragment
{


    public SignInFragment_() {
        super();
    }

    /**
     * The content view if found otherwise null.
     * Results from any previous call to
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     */
    private View contentView_;

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before the superclass onCreate and does nothing here.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        progressBar = ((ProgressBar) findViewById(R.id.progressBar));
        passwordEditText = ((EditText) findViewById(R.id.passwordEditText));
        passwordImageView = ((ImageView) findViewById(R.id.passwordImageView));
        emailImageView = ((ImageView) findViewById(R.id.emailImageView));
        emailEditText = ((EditText) findViewById(R.id.emailEditText));
        {
            View view = findViewById(R.id.forgotPasswordTextView);
            // If the layout has no such view, the listener is skipped instead of throwing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(android.view.View view) {
                        SignInFragment_.this.onForgotPasswordTextViewClick();
                    }
                });
            }
        }
        // Called last, so every field above is already assigned when onInjected reads it.
        onInjected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Prefers a view supplied by the superclass. Only when that is null is fragment_sign_in
        // inflated, with attachToRoot false because the fragment manager adds the view to the
        // container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_sign_in, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come after super.onViewCreated and depends on contentView_ being set in
        // onCreateView. Without it, findViewById returns null and every field stays null.
        afterSetContentView_();
    }

    /**
     * Searches only this fragment's own view. Returns null until onCreateView has stored that
     * view.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static SignInFragment_.FragmentBuilder_ builder() {
        return new SignInFragment_.FragmentBuilder_();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result_ = true;
        // The superclass gets the first chance at the item. If it consumes it, none of the
        // handlers below run.
        boolean superResult_ = super.onOptionsItemSelected(item);
        if (superResult_) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menuSignInAsBlue:
                this.onDimaMenuItemSelected();
                break;
            case R.id.menuSignInAsBlack:
                this.onSpringMenuItemSelected();
                break;
            case R.id.menuSignInAsDima:
                this.onBiryukMenuItemSelected();
                break;
            case R.id.menuSignInAsPacifist:
                this.onPacifistMenuItemSelected();
                break;
            case R.id.menuSignInAsDanik:
                this.onDanikItemSelected();
                break;
            case android.R.id.home:
                this.onUpMenuItemSelected();
                break;
            case R.id.menuSignInAsMetalist:
                this.onMetalistMenuItemSelected();
                break;
            case R.id.menuSignInAsWata:
                this.onWataMenuItemSelected();
                break;
            case R.id.menuSignInAsGreen:
                this.onBylVasiaMenuItemSelected();
                break;
            case R.id.menuSignInAsRed:
                this.onSummerMenuItemSelected();
                break;
            case R.id.menuSignIn:
                this.onSignInMenuItemSelected();
                break;
            // Unknown ids report false, so the caller may route the item elsewhere.
            default:
                result_ = false;
                break;
        }
        return result_;
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Returns a SignInFragment_ with an empty arguments bundle; no argument is ever put into
         * args_.
         */
        public SignInFragment build() {
            SignInFragment_ fragment_ = new SignInFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
