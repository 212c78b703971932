package com.ralmefen.app.ui.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.DatePicker;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.dialog.ConfirmDialogFragment;
import com.ralmefen.app.ui.dialog.NumberPickerDialog;
import com.ralmefen.app.ui.fragment.CreateAccountFragment;
import com.ralmefen.app.ui.fragment.GuideWizardPage;

/**
 * Hosts GuideWizardPage and relays dialog callbacks and permission results to it, because they
 * report to this activity.
 */
public class RegWizardActivity extends AppCompatActivity implements NumberPickerDialog.OnNumberSelectedListener,
    DatePickerDialog.OnDateSetListener, ConfirmDialogFragment.ConfirmDialogListener {

  private User usr;
  private GuideWizardPage wizard;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_container);

    if (savedInstanceState == null) {
      // If "usr_id" is absent, -1 is passed to User.load.
      long id = getIntent().getExtras().getLong("usr_id", -1);

      usr = User.load(User.class, id);
      wizard = new GuideWizardPage();
      wizard.setArguments(getIntent().getExtras());

      getSupportFragmentManager()
          .beginTransaction()
          .add(R.id.container, wizard, CreateAccountFragment.TAG)
          .commit();
    } else {
      // Reload the user from the saved instance state
      usr = User.load(User.class, savedInstanceState.getLong("usr_id"));
      wizard = (GuideWizardPage) getSupportFragmentManager().findFragmentByTag(CreateAccountFragment.TAG);
    }

    // Runs on both branches, so the app-wide user is set after recreation as well.
    AppActivity.getContext().setUser(usr);
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    // Save the current user id so it can be reloaded later
    bundle.putLong("usr_id", usr.getId());
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    usr = User.load(User.class, savedInstanceState.getLong("usr_id"));
  }

  @Override
  public void onBackPressed() {
    // Back navigation is disabled in the registration wizard
  }

  /**
   * wizard is created on first creation and looked up by tag after recreation, so dialog
   * callbacks reach the restored page.
   */
  @Override
  public void onDialogPositiveClick() {

    if (wizard != null) {
      wizard.onDialogPositiveClick();
    }
  }

  @Override
  public void onDialogNegativeClick() {

    if (wizard != null) {
      wizard.onDialogNegativeClick();
    }
  }

  /**
   * ProfileFragment asks for the camera and storage through this activity, so the answer is
   * relayed the same way.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (wizard != null) {
      wizard.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onDateSet(DatePicker datePicker, int y, int m, int d) {

    if (wizard != null) {
      wizard.onDateSet(datePicker, y, m, d);
    }
  }

  @Override
  public void onNumberSelected(int number) {

    if (wizard != null) {
      wizard.onNumberSelected(number);
    }
  }

}
