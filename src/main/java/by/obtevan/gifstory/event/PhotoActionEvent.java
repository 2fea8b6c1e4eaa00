/*
 * Pairs a Photo with the menu Action chosen for it. Action also turns its constants into localized
 * option labels, using the "for me" text when the photo belongs to the current user.
 */
package by.obtevan.gifstory.event;

import android.content.Context;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.model.Photo;

public class PhotoActionEvent {

    public final Photo photo;
    public final Action action;

    public PhotoActionEvent(Photo photo, Action action) {
        this.photo = photo;
        this.action = action;
    }

    /**
     * Constant order is label order. SAVE_GIF has to stay last, because getLabels drops the final
     * constant when the save button is hidden.
     */
    public enum Action {
        REPORT(R.string.photo_more_dialog_option_report, R.string.photo_more_dialog_option_report_for_me),
        SHARE(R.string.photo_more_dialog_option_share, R.string.photo_more_dialog_option_share),
        COPY_URL(R.string.photo_more_dialog_options_copy_url, R.string.photo_more_dialog_options_copy_url),
        SAVE_GIF(R.string.photo_more_dialog_option_save_gif, R.string.photo_more_dialog_option_save_gif);

        private int labelId;
        private int labelIdForMe;

        private Action(int labelId, int labelIdForMe) {
            this.labelId = labelId;
            this.labelIdForMe = labelIdForMe;
        }

        public static String[] getLabels(Context context, boolean isMyPhoto, boolean isVisibleSaveGifButton) {
            Action[] actions = values();
            // With the button hidden, the 4 constants give 3 labels: REPORT, SHARE and COPY_URL.
            int length = isVisibleSaveGifButton ? actions.length : actions.length - 1;
            String[] labels = new String[length];
            for (int i=0; i<labels.length; i++) {
                Action action = actions[i];
                // Only REPORT has a distinct "for me" string; every other constant passes the same
                // id twice.
                labels[i] = context.getString(isMyPhoto ? action.labelIdForMe : action.labelId);
            }
            return labels;
        }
    }

}
