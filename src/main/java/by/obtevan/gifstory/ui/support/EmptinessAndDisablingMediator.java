/*
 * Keeps a view, typically a submit button, enabled only while an EditText holds text. install
 * attaches a watcher and sets the starting state at once. After that, every text change
 * re-evaluates emptiness and toggles the view.
 */
package by.obtevan.gifstory.ui.support;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.common.base.Preconditions;

public class EmptinessAndDisablingMediator implements TextWatcher {

    private final View viewToDisable;

    public EmptinessAndDisablingMediator(View viewToDisable) {
        this.viewToDisable = Preconditions.checkNotNull(viewToDisable);
    }

    /**
     * The button's state is set right after attaching the watcher, because the watcher only reacts
     * to later edits and the field may already hold text.
     */
    public static void install(EditText editText, View submitButton) {
        Preconditions.checkNotNull(submitButton);
        Preconditions.checkNotNull(editText);

        TextWatcher textWatcher = new EmptinessAndDisablingMediator(submitButton);
        editText.addTextChangedListener(textWatcher);

        setEnableDependsEmptiness(editText.getText(), submitButton);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Runs after each edit, including one that clears the field, which disables the view.
     */
    @Override
    public void afterTextChanged(Editable s) {
        setEnableDependsEmptiness(s, viewToDisable);
    }

    /**
     * Only an empty string counts as empty; whitespace-only text still enables the view.
     */
    private static void setEnableDependsEmptiness(Editable s, View view) {
        boolean isEmpty = TextUtils.isEmpty(s.toString());
        view.setEnabled(!isEmpty);
    }
}
