/*
 * Base for the app's section fragments. Each instance loads its User from an id stored under
 * "usr_id": from its arguments on first creation, and from the saved state after recreation. It
 * writes that id back whenever state is saved. When attached to a MainActivity, it reports the
 * section number from its arguments and registers itself as the activity's current fragment.
 * Subclasses supply a tag and a title resource, and may override the back and toolbar hooks, which
 * by default leave the event unhandled.
 */
package com.ralmefen.app.ui.nav;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.activity.MainActivity;

public abstract class AbstractFragment extends Fragment {

    /**
     * Argument key holding the section id that onAttach passes to MainActivity.onSectionAttached.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";

    /*
     * Identificadores de las secciones.
     */

    public static final int HOME_FRAGMENT = 0;

    public static final int PROFILE_FRAGMENT = 1;

    public static final int NOTIFICATION_FRAGMENT = 2;

    public static final int BUSINESS_FRAGMENT = 3;

    public static final int CURRICULUM_SCHEDULES_FRAGMENT = -8;

    public static final int MESSAGES_FRAGMENT = -1;

    public static final int SETTING_FRAGMENT = 5;

    public static final int HELP_FRAGMENT = 6;

    public static final int DETAILS_FRAGMENT = 7;

    public static final int PROFESSIONAL_PROFILE_FRAGMENT = 8;

    public static final int EMPLOYEE_EVAL_FRAGMENT = 9;

    public static final int EMPLOYER_EVAL_FRAGMENT = 10;

    public static final int NEXT_FRAGMENT = 11;

    public static final int WORKS_FRAGMENT = 12;

    public static final int FEEDBACK_FRAGMENT = 14;

    public static final int GUIDE_FRAGMENT = 15;

    public static final int CONTACTS_FRAGMENT = 16;

    public static final int TERMS_AND_CONDITIONS_FRAGMENT = 17;

    public static final int FAQ_FRAGMENT = 18;

    public static final int ABOUT_US_FRAGMENT = 19;

    protected User usr;

    /**
     * @return a string that identifies the fragment
     */
    public abstract String getSimpleTag();

    /**
     * @return the resource id of the fragment title
     */
    protected abstract int getTitleResId();

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // A null bundle means first creation, so the id comes from the arguments; -1 is used when
        // the key is absent.
        if (savedInstanceState == null) {
            usr = User.load(User.class, getArguments().getLong( "usr_id", -1 ));
        } else {
            usr = User.load(User.class, savedInstanceState.getLong( "usr_id", -1 ));
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        // Storing the id lets onCreate reload the same user after the fragment is recreated.
        outState.putLong( "usr_id", usr.getId() );
    }

    protected Toolbar getToolbar() {
        return ((MainActivity) getActivity()).getToolbar();
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach(context);
        // Hosts other than MainActivity get no section callback and no current-fragment
        // registration.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
            ((MainActivity) getActivity()).currentFragment = this;
        }
    }

    /**
     * Se invoca cuando se oprime el boton atrás
     *
     * @return true si el evento ha sido controlado
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Se invoca al pulsar la barra de herramientas.
     *
     * @return true si el evento ha sido controlado
     */
    public boolean onToolbarClick() {
        return false;
    }
}
