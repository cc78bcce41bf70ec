package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.elvalio.mobiledialer.inaani.R;

/**
 * Base of the phone book tab: it shows a contact's details (ShowDetailsFragment) over the contact
 * list, in the view R.id.contact_details_container of the subclass's layout. RootActivity calls
 * onTabReselected when the contacts tab is tapped again.
 */
public abstract class PhoneBookContainerActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {

    private static final String DETAILS_BACK_STACK = "contact_details";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the container's visibility in step with the back stack. It is removed again in
        // onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    /**
     * Opens the details of one contact; the fragment reads "name" as a String and "_id" as a long.
     */
    public void showContactDetails(String name, long contactId) {
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putLong("_id", contactId);
        ShowDetailsFragment fragment = new ShowDetailsFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only one details screen at a time: an open one is replaced.
        fragmentManager.popBackStackImmediate(DETAILS_BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.contact_details_container, fragment)
                .addToBackStack(DETAILS_BACK_STACK)
                .commit();
        // commit runs later, so the container is shown now instead of waiting for
        // onBackStackChanged.
        findViewById(R.id.contact_details_container).setVisibility(View.VISIBLE);
    }

    /**
     * Closes the details screen; returns false when none was open.
     */
    public boolean closeContactDetails() {
        if (isContactDetailsShown()) {
            // Popping fires onBackStackChanged, which hides the container again.
            getSupportFragmentManager().popBackStackImmediate(DETAILS_BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }
        return false;
    }

    public boolean isContactDetailsShown() {
        // Any back-stack entry counts; this class only ever adds details entries.
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    @Override
    public void onBackStackChanged() {
        findViewById(R.id.contact_details_container).setVisibility(isContactDetailsShown() ? View.VISIBLE : View.GONE);
    }

    /**
     * Tapping the contacts tab again goes back from the details to the list.
     */
    public void onTabReselected() {
        closeContactDetails();
    }
}
