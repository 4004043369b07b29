package com.cyroza.icommerce;

/**
 * Search prompt for a group's contacts. The typed text goes to GroupFragment.searchGroupContacts.
 */
public class GroupDialogFragment extends TextDialogFragment {

    @Override
    int titleId() {
        return R.string.search;
    }

    @Override
    void onText(String text) {
        ((GroupFragment) getTargetFragment()).searchGroupContacts(text);
    }
}
