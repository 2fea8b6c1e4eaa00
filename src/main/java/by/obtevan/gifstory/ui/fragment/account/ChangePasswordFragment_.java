/*
 * Subclass of ChangePasswordFragment that carries out its annotations. It enables the options
 * menu, inflates the layout, binds the eight annotated views, inflates the change-password menu
 * and dispatches its two items. Views are looked up in onViewCreated and only then is onInjected
 * run, so the parent's setup finds every field assigned.
 */
package by.obtevan.gifstory.ui.fragment.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import by.obtevan.gifstory.R;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public final class ChangePasswordFragment_
    extends ChangePasswordFragment
{
    private View contentView_;

    private void init_(Bundle savedInstanceState) {
        // Enabling the options menu before super.onCreate makes the host call onCreateOptionsMenu
        // and onOptionsItemSelected for this fragment. Without it the change-password action would
        // never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Every field the parent uses in onInjected must be assigned here first. An id missing from
     * the layout leaves its field null, and onInjected would then fail on that field.
     */
    private void afterSetContentView_() {
        newPasswordAgainEditText = ((EditText) findViewById(by.obtevan.gifstory.R.id.newPasswordAgainEditText));
        progress = findViewById(by.obtevan.gifstory.R.id.progressBar);
        newPasswordEditText = ((EditText) findViewById(by.obtevan.gifstory.R.id.newPasswordEditText));
        currentPasswordContainer = findViewById(by.obtevan.gifstory.R.id.currentPasswordContainer);
        newPasswordAgainImageView = ((ImageView) findViewById(by.obtevan.gifstory.R.id.newPasswordAgainImageView));
        currentPasswordImageView = ((ImageView) findViewById(by.obtevan.gifstory.R.id.currentPasswordImageView));
        newPasswordImageView = ((ImageView) findViewById(by.obtevan.gifstory.R.id.newPasswordImageView));
        currentPasswordEditText = ((EditText) findViewById(by.obtevan.gifstory.R.id.currentPasswordEditText));
        onInjected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is kept when there is one. Otherwise the layout is inflated
        // unattached, since the framework attaches the returned view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(by.obtevan.gifstory.R.layout.fragment_change_password, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    public View findViewById(int id) {
        // Returns null until onCreateView has stored the root view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This menu is inflated before the superclass adds its own items.
        inflater.inflate(by.obtevan.gifstory.R.menu.change_password, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result_ = true;
        // Only items the superclass leaves unhandled reach this switch. Home closes the screen,
        // the change-password item runs validation and submission, and any other id reports false.
        boolean superResult_ = super.onOptionsItemSelected(item);
        if (!superResult_) {
            int itemId_ = item.getItemId();
            switch (itemId_) {
                case android.R.id.home:
                    onUpMenuItemSelected();
                    break;
                case by.obtevan.gifstory.R.id.menuChangePassword:
                    onChangePasswordMenuItemSelected();
                    break;
                default:
                    result_ = false;
                    break;
            }
        }
        return result_;
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        /**
         * Starts with empty arguments, and no builder method adds any before build.
         */
        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public ChangePasswordFragment build() {
            ChangePasswordFragment_ fragment_ = new ChangePasswordFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
