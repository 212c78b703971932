/*
 * Displays one user's profile: a header with photo, verified mark, name, location and score, and a
 * pager of detail pages below it. Two user ids arrive in the launch extras or saved state under
 * "usr_id" and "u1"; the activity loads both users, and each page fragment gets the same two ids
 * as arguments and loads its own copies in PageFragment.onCreate. The balance of the "usr_id" user
 * decides what is shown: above zero, the pager has a third contact page and the header uses
 * usr.toString(); otherwise there are two pages and only the first name. The contact page lists
 * the shown user's valid and visible mail and phones, each copied to the clipboard on tap, or else
 * offers a button that opens a chat.
 */
package com.ralmefen.app.ui.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.ContactString;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.util.ImageUtils;

public class UserDetailsActivity extends AppCompatActivity {

    ViewPager mViewPager;
    /**
     * The user whose profile is displayed, loaded from key "u1".
     */
    private User usr;
    /**
     * The user whose balance gates the name, page count and contact page, loaded from key
     * "usr_id"; its id is also passed to the chat as "u1".
     */
    private User signusr;

    private ProgressDialog progressDialog;
    private Request lastRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After re-creation the ids come from the bundle written in onSaveInstanceState, otherwise
        // from the launch extras; a missing key makes getLong return 0.
        Bundle data = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;

        signusr = User.load(User.class, data.getLong("usr_id"));
        usr = User.load(User.class, data.getLong("u1"));

        mViewPager = (ViewPager) findViewById(R.id.user_pagers);
        // FragmentStatePagerAdapter asks getItem for a new fragment whenever a page has to be
        // built, so every page gets its arguments from the code below.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                PageFragment f;
                // Position 0 is the general profile, 1 the curriculum and 2 the contacts; any
                // other position also falls back to the general page.
                if (position == 1) {
                    f = new UserProfessionalProfileFragment();
                } else if (position == 2) {
                    f = new UserContactFragment();
                } else {
                    f = new UserGeneralFragment();
                }

                // Only ids are passed, never User objects, so the arguments survive in a Bundle
                // and PageFragment reloads the users from them.
                Bundle data = new Bundle();
                data.putLong("usr_id", signusr.getId());
                data.putLong("u1", usr.getId());
                f.setArguments(data);

                return f;
            }

            @Override
            public int getCount() {
                // Example: a balance of 0 gives 2 pages, so position 2 and the contact page are
                // never requested; a balance of 5 gives 3.
                return signusr.getBalance() > 0 ? 3 : 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are indexed by position in the same order as getItem, so the two must be
                // changed together.
                int resource[] = new int[]{R.string.abc_profile, R.string.abc_curriculum, R.string.contacts};
                return getString(resource[position]);
            }
        });

        ImageView mEmployeeFaceImage = (ImageView) findViewById(R.id.face);
        View mEmployeeChecked = findViewById(R.id.checked);
        TextView employeeName = (TextView) findViewById(R.id.employee_full_name);

        TextView mEmployeeLocationText = (TextView) findViewById(R.id.employee_location);
        TextView mEmployeeAvgText = (TextView) findViewById(R.id.abc_score);
        mEmployeeAvgText.setVisibility(View.VISIBLE);
        RatingBar mEmployeeRating = (RatingBar) findViewById(R.id.ratingbar_stars);

        if (usr.hasImage()) {
            // The stored image is wrapped in a round drawable; users without one get the fixed
            // fallback drawable.
            mEmployeeFaceImage.setImageDrawable(new ImageUtils.RoundImage(usr.getImage()));
        } else {
            mEmployeeFaceImage.setImageResource(R.drawable.ic_monkey_circle_green);
        }

        mEmployeeChecked.setVisibility(usr.isVerified() ? View.VISIBLE : View.GONE);
        boolean hasPoints = signusr.getBalance() > 0;

        // Same balance test as getCount, so the header and the pager agree on whether the balance
        // is positive.
        employeeName.setText(hasPoints ? usr.toString() : usr.getFirstName());

        // Location is set only when a state exists, and the city is only ever shown together with
        // it; example: city A and state B give "A, B", a state alone gives "B", and with no state
        // the text view keeps its layout default.
        if (usr.getState() != null) {
            if (usr.getCity() != null) {
                mEmployeeLocationText.setText(String.format("%s, %s", usr.getCity().toString(), usr.getState().toString()));
            } else {
                mEmployeeLocationText.setText(usr.getState().toString());
            }
        }

        // Example: a score of 4.5 with 12 evaluations gives "4.5 (12)"; the decimal separator
        // follows the default locale.
        mEmployeeAvgText.setText(String.format("%.1f (%d)", usr.getScore(), usr.getEvaluations()));
        mEmployeeRating.setRating(usr.getScore());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores both ids under the same keys onCreate reads, so the users can be reloaded after
        // the activity is re-created.
        outState.putLong("usr_id", signusr.getId());
        outState.putLong("u1", usr.getId());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate on re-creation and replaces the users loaded there with fresh loads
        // from the same keys.
        signusr = User.load(User.class, savedInstanceState.getLong("usr_id"));
        usr = User.load(User.class, savedInstanceState.getLong("u1"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean back;

        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                // The Up button returns RESULT_OK, while the back key below finishes without
                // setting a result, which leaves the default RESULT_CANCELED.
                setResult(Activity.RESULT_OK);
                finish();
                back = true;
                break;
            default:
                back = super.onOptionsItemSelected(item);
        }

        return back;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Fills one row per profile attribute and hides the whole row layout when that value is null,
     * so the page shows only known attributes.
     */
    public static class UserGeneralFragment extends PageFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.user_profile, container, false);

            TextView employeeSex = (TextView) v.findViewById(R.id.employee_sex);
            TextView employeeAge = (TextView) v.findViewById(R.id.employee_age);
            TextView employeePhysique = (TextView) v.findViewById(R.id.employee_physique);
            TextView employeeHeight = (TextView) v.findViewById(R.id.employee_height);
            TextView employeeSkinColor = (TextView) v.findViewById(R.id.employee_skin_color);
            TextView employeeEyesColor = (TextView) v.findViewById(R.id.employee_eyes_color);
            TextView employeeSocialState = (TextView) v.findViewById(R.id.employee_social_state);
            TextView employeeChildren = (TextView) v.findViewById(R.id.employee_children);

            if (usr.isMale() != null) {
                // isMale is tested for null before it is unboxed; true picks the male string and
                // false the female one.
                employeeSex.setText(getString(usr.isMale() ? R.string.abc_male : R.string.abc_female));
            } else {
                (v.findViewById(R.id.layout_sex)).setVisibility(View.GONE);
            }

            if (usr.getAge() != null) {
                // abc_years is used as a format string that receives the age.
                employeeAge.setText(String.format(getString(R.string.abc_years), usr.getAge()));
            } else {
                (v.findViewById(R.id.layout_age)).setVisibility(View.GONE);
            }

            if (usr.getPhysique() != null) {
                employeePhysique.setText(usr.getPhysique().toString());
            } else {
                (v.findViewById(R.id.layout_physique)).setVisibility(View.GONE);
            }

            if (usr.getHeight() != null) {
                // Divides by 100 and prints two decimals plus "m"; example: 175 becomes "1.75m".
                employeeHeight.setText(String.format("%.2fm", (usr.getHeight() / 100f)));
            } else {
                (v.findViewById(R.id.layout_height)).setVisibility(View.GONE);
            }

            if (usr.getSkinColor() != null) {
                employeeSkinColor.setText(usr.getSkinColor().toString());
            } else {
                (v.findViewById(R.id.layout_skin_color)).setVisibility(View.GONE);
            }

            if (usr.getEyesColor() != null) {
                employeeEyesColor.setText(usr.getEyesColor().toString());
            } else {
                (v.findViewById(R.id.layout_eyes_color)).setVisibility(View.GONE);
            }

            if (usr.getMaritalStatus() != null) {
                employeeSocialState.setText(usr.getMaritalStatus().toString());
            } else {
                (v.findViewById(R.id.layout_social_status)).setVisibility(View.GONE);
            }

            if (usr.hasChildren() != null) {
                // Same three-way Boolean handling as the sex row: null hides the row, otherwise
                // yes or no.
                employeeChildren.setText(getString(usr.hasChildren() ? R.string.abc_yes : R.string.abc_no));
            } else {
                (v.findViewById(R.id.layout_children)).setVisibility(View.GONE);
            }

            if (usr.getAboutMe() != null) {
                TextView mAboutMeEdit = (TextView) v.findViewById(R.id.label_about_me);
                mAboutMeEdit.setText(usr.getAboutMe());
            } else {
                (v.findViewById(R.id.layout_about_me)).setVisibility(View.GONE);
            }

            return v;
        }
    }

    /**
     * Shows the user's curriculum HTML inside a WebView.
     */
    public static class UserProfessionalProfileFragment extends PageFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.user_curriculum, container, false);

            WebView viewer = (WebView) v.findViewById(R.id.viewer);
            viewer.getSettings().setDefaultTextEncodingName("utf-8");
            String html = usr.getCurriculumHTML();
            // The HTML is loaded as UTF-8 data with no base URL and no history URL.
            viewer.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

            return v;
        }
    }

    /**
     * Shows the contact channels the user has made visible, or a private notice with a chat button
     * when there are none.
     */
    public static class UserContactFragment extends PageFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.user_contact, container, false);

            // Checked again here because the fragment reloads its own users; when the balance is
            // not positive every view stays as inflated.
            final boolean hasMoney = signusr.getBalance() > 0;

            View contactContainer = v.findViewById(R.id.contacts_container);
            View mailRow = v.findViewById(R.id.row_mail);
            View phoneRow = v.findViewById(R.id.row_phone);
            View cellphoneRow = v.findViewById(R.id.row_mobile);
            View hideContainer = v.findViewById(R.id.hide_container);
            Button employeeMail = (Button) v.findViewById(R.id.employee_mail);
            Button employeePhone = (Button) v.findViewById(R.id.employee_phone);
            Button employeeCellphone = (Button) v.findViewById(R.id.employee_cellphone);

            TextView messageText = (TextView) v.findViewById(R.id.hide_text);
            ImageButton messageButton = (ImageButton) v.findViewById(R.id.action_add_message);

            if (hasMoney) {
                // True when at least one channel is both valid and marked to show; example: a
                // valid mail with isShowMail false plus a valid, shown phone gives true, and below
                // the mail row is hidden while the phone row is filled.
                boolean hasData = ContactString.isMailValid(usr.getMail()) && usr.isShowMail()
                        || ContactString.isPhoneValid(usr.getPhone()) && usr.isShowPhone()
                        || ContactString.isMobileValid(usr.getCellphone()) && usr.isShowMobile();


                // Exactly one of the contact list and the private notice is visible.
                contactContainer.setVisibility(hasData ? View.VISIBLE : View.GONE);
                hideContainer.setVisibility(!hasData ? View.VISIBLE : View.GONE);

                if (hasData) {
                    if (ContactString.isMailValid(usr.getMail()) && usr.isShowMail()) {
                        if (ContactString.isMailValid(usr.getMail())) {
                            employeeMail.setText(usr.getMail());
                            employeeMail.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    ClipboardManager clipboard =
                                            (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                                    // The clip has no label and holds only the raw address, which
                                    // is what gets pasted.
                                    ClipData clip = ClipData.newPlainText(null, usr.getMail());
                                    clipboard.setPrimaryClip(clip);

                                    // Confirms the copy to the user, because setting the clipboard
                                    // gives no visible feedback here.
                                    AppActivity.showToast("Correo Copiado");
                                }
                            });
                        } else {
                            employeeMail.setVisibility(View.GONE);
                        }
                    } else {
                        mailRow.setVisibility(View.GONE);
                    }

                    if (ContactString.isPhoneValid(usr.getPhone()) && usr.isShowPhone()) {
                        if (ContactString.isPhoneValid(usr.getPhone())) {
                            employeePhone.setText(usr.getPhone());
                            employeePhone.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    ClipboardManager clipboard =
                                            (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                                    // Same clipboard pattern as the mail button, with the landline
                                    // number.
                                    ClipData clip = ClipData.newPlainText(null, usr.getPhone());
                                    clipboard.setPrimaryClip(clip);

                                    AppActivity.showToast("Teléfono fijo copiado");
                                }
                            });
                        } else {
                            employeePhone.setVisibility(View.GONE);
                        }
                    } else {
                        phoneRow.setVisibility(View.GONE);
                    }

                    if (ContactString.isMobileValid(usr.getCellphone()) && usr.isShowMobile()) {
                        if (ContactString.isMobileValid(usr.getCellphone())) {
                            employeeCellphone.setText(usr.getCellphone());
                            employeeCellphone.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    ClipboardManager clipboard =
                                            (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                                    // Same clipboard pattern, with the mobile number.
                                    ClipData clip = ClipData.newPlainText(null, usr.getCellphone());
                                    clipboard.setPrimaryClip(clip);

                                    AppActivity.showToast("Teléfono móvil copiado");
                                }
                            });
                        } else {
                            employeeCellphone.setVisibility(View.GONE);
                        }
                    } else {
                        cellphoneRow.setVisibility(View.GONE);
                    }
                } else {
                    // The notice begins with the user's first name, followed by the
                    // message_private text.
                    String message = String.format("%s %s", usr.getFirstName(), getString(R.string.message_private));
                    messageText.setText(message);
                    messageButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // The chat is opened only while a connection is reported; otherwise a
                            // not_connected toast is shown.
                            if (NetworkUtils.isConnectToInternet()) {
                                showChat(usr.getId());
                            } else {
                                AppActivity.showToast(getString(R.string.not_connected));
                            }
                        }
                    });
                }
            }

            return v;
        }

        /**
         * Starts ChatActivity with the gating user as "u1" and the given id as "u2", using request
         * code 181.
         */
        private void showChat(long id) {
            Bundle bundle = new Bundle();
            bundle.putLong("u1", signusr.getId());
            bundle.putLong("u2", id);

            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtras(bundle);

            startActivityForResult(intent, 181);
        }
    }

    /**
     * Base class for all three pages; it turns the "usr_id" and "u1" arguments into loaded users
     * before onCreateView runs, so subclasses can read usr and signusr directly.
     */
    public static class PageFragment extends Fragment {
        User signusr;
        User usr;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained instance is not destroyed on configuration changes, so onCreate and this
            // loading are not repeated for the same instance.
            setRetainInstance(true);

            // getArguments must already be set, which the adapter's getItem does before returning
            // the fragment.
            signusr = User.load(User.class, getArguments().getLong("usr_id"));
            usr = User.load(User.class, getArguments().getLong("u1"));
        }
    }
}
