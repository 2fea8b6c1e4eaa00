/*
 * Adds lifecycle wiring and threading to ProfileFragment. In onCreate it fills the nickname and
 * userId fields from the fragment arguments and restores isMyProfile and activeTabIndex from saved
 * state. It then inflates the view if needed, looks up the five list and tab views once the view
 * exists, and calls onInjected. The bind* overrides post the superclass work to handler_, while
 * the read*, bindOrLoad* and updatePhotosLists overrides run the superclass work on
 * BackgroundExecutor and return at once. Every deferred call logs a RuntimeException instead of
 * rethrowing it. FragmentBuilder_ collects the arguments that injectFragmentArguments_ later
 * reads.
 */
package by.obtevan.gifstory.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.model.LinkedUser;
import by.obtevan.gifstory.model.Photo;

import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.api.BackgroundExecutor;

import java.util.List;

public final class ProfileFragment_
    extends ProfileFragment
{

    /**
     * Root view returned from onCreateView. findViewById searches only inside it, so every lookup
     * gives null until onCreateView has run.
     */
    private View contentView_;
    /**
     * Built in a field initializer, so the Handler is bound to the looper of the thread that
     * constructs the fragment, and every bind* call runs on that thread.
     */
    private Handler handler_ = new Handler();

    /**
     * Arguments and saved state write different fields, so their order doesn't matter; both must
     * simply finish before the superclass onCreate runs.
     */
    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate so the superclass's onCreate already sees nickname,
        // userId, isMyProfile and activeTabIndex filled in.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs contentView_ to be set, which is why it is called from onViewCreated. onInjected is
     * called last so it can rely on all five view fields.
     */
    private void afterSetContentView_() {
        userPhotosListView = ((ListView) findViewById(R.id.userPhotosListView));
        tabsContent = ((ViewGroup) findViewById(R.id.tabsContent));
        followersListView = ((ListView) findViewById(R.id.followersListView));
        likesListView = ((ListView) findViewById(R.id.likesListView));
        followingsListView = ((ListView) findViewById(R.id.followingsListView));
        onInjected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass gets the first chance to supply a view; only a null result falls back to
        // fragment_profile. It passes false for attachToRoot, so the inflated view is returned and
        // not added to container here.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_profile, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateView has already stored contentView_ by this point, so the lookups in
        // afterSetContentView_ find the views.
        afterSetContentView_();
    }

    /**
     * If you directly use contentView to call findViewById, then it should be re-implemented to perfom the findViewById in the contentView as such
     */
    public View findViewById(int id) {
        return contentView_ == null ? null : contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * With a null bundle or a missing key, the field keeps its current value. A ClassCastException
     * is logged, and the remaining keys are still read.
     */
    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey("nickname")) {
                try {
                    nickname = ((String) args.getString("nickname"));
                } catch (ClassCastException e) {
                    Log.e("ProfileFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args.containsKey("userId")) {
                try {
                    userId = ((long) args.getLong("userId"));
                } catch (ClassCastException e) {
                    Log.e("ProfileFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result_ = true;
        // The superclass handles the item first; if it returns true, none of the three handlers
        // below runs.
        boolean superResult_ = super.onOptionsItemSelected(item);
        if (superResult_) {
            return true;
        }
        int itemId_ = item.getItemId();
        // Only the camera, settings and home ids are consumed. Any other id returns false so the
        // host can keep dispatching the item.
        switch (itemId_) {
            case R.id.action_camera:
                onCameraMenuItemSelected();
                break;
            case R.id.action_settings:
                onSettingsMenuItemSelected();
                break;
            case android.R.id.home:
                onUpMenuItemSelected();
                break;
            default:
                result_ = false;
                break;
        }
        return result_;
    }

    @Override
    public void bindUserFollowings(final List<LinkedUser> followings) {
        // Returns at once. The superclass bind runs later on handler_'s thread with the captured
        // list. An exception there is logged, so it can't propagate out of the posted Runnable.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    ProfileFragment_.super.bindUserFollowings(followings);
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void bindUserFollowers(final List<LinkedUser> followers) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    ProfileFragment_.super.bindUserFollowers(followers);
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void bindUserPhotos(final List<Photo> photos) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    ProfileFragment_.super.bindUserPhotos(photos);
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void bindLikedPhotos(final List<Photo> photos) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    ProfileFragment_.super.bindLikedPhotos(photos);
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void readFollowersAndBind() {
        // The superclass body runs on a BackgroundExecutor thread. If that body calls one of the
        // bind* methods, dynamic dispatch reaches the overrides above, so the binding is posted
        // back to handler_.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ProfileFragment_.super.readFollowersAndBind();
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void readLikedPhotosAndBind() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ProfileFragment_.super.readLikedPhotosAndBind();
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void readUserPhotosAndBind() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ProfileFragment_.super.readUserPhotosAndBind();
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void readFollowingsAndBind() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ProfileFragment_.super.readFollowingsAndBind();
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Like the read methods, the superclass bindOrLoad work runs entirely off the calling thread,
     * and callers get no result or completion signal.
     */
    @Override
    public void bindOrLoadLikedPhotos() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ProfileFragment_.super.bindOrLoadLikedPhotos();
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void bindOrLoadFollowings() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ProfileFragment_.super.bindOrLoadFollowings();
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void bindOrLoadFollowers() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ProfileFragment_.super.bindOrLoadFollowers();
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void bindOrLoadUserPhotos() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ProfileFragment_.super.bindOrLoadUserPhotos();
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Runs on BackgroundExecutor. Any bind* call the superclass makes from here goes through the
     * handler_ overrides.
     */
    @Override
    public void updatePhotosLists() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ProfileFragment_.super.updatePhotosLists();
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys must match the ones read in restoreSavedInstanceState_, or the state is lost
        // on recreation.
        bundle.putBoolean("isMyProfile", isMyProfile);
        bundle.putInt("activeTabIndex", activeTabIndex);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Runs only when there is saved state. A missing key yields Bundle's defaults, false
            // and 0.
            isMyProfile = ((boolean) savedInstanceState.getBoolean("isMyProfile"));
            activeTabIndex = ((int) savedInstanceState.getInt("activeTabIndex"));
        }
    }

    /**
     * Collects arguments into a Bundle and hands them to a new ProfileFragment_ at build time. The
     * declared return type is ProfileFragment, but the instance is this subclass, so all the
     * overrides above apply.
     */
    public static class FragmentBuilder_ {

        private Bundle args = new Bundle();

        /**
         * Private, so a builder can only be obtained through ProfileFragment_.builder().
         */
        private FragmentBuilder_() {
        }

        public ProfileFragment build() {
            ProfileFragment_ fragment_ = new ProfileFragment_();
            // The arguments are attached here and only read back in onCreate through
            // injectFragmentArguments_.
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * The key must match the one injectFragmentArguments_ checks. Each setter returns the
         * builder so calls can be chained.
         */
        public FragmentBuilder_ nickname(String nickname) {
            args.putString("nickname", nickname);
            return this;
        }

        public FragmentBuilder_ userId(long userId) {
            args.putLong("userId", userId);
            return this;
        }

    }

}
